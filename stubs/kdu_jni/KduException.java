/*
 * Stand-in for Kakadu's KduException, written from its callers in this project.
 */
package kdu_jni;

public class KduException extends Exception
{
    public KduException(String message)
    {
        super(message);
    }
}
