/*
 * Stand-in for Kakadu's Jp2_locator, written from its callers in this project.
 * The callers only create it to open a Jp2_source at the start of its file.
 */
package kdu_jni;

public class Jp2_locator
{
}
