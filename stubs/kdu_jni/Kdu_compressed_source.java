/*
 * Stand-in for Kakadu's Kdu_compressed_source, written from its callers in this project.
 * It names the file that holds a codestream and where in that file the codestream starts.
 */
package kdu_jni;

public class Kdu_compressed_source
{
    String file;
    long codestreamStart;

    public boolean Exists()
    {
        return file != null;
    }

    public void Close()
    {
        file = null;
    }
}
