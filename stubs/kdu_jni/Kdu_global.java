/*
 * Stand-in for Kakadu's Kdu_global, written from its callers in this project.
 */
package kdu_jni;

public class Kdu_global
{
    public static void Kdu_print_error(String message)
    {
        System.err.println(message);
    }
}
