/*
 * Stand-in for Kakadu's Kdu_simple_file_source, written from its callers in this project.
 * A raw codestream file: the codestream starts at its first byte.
 */
package kdu_jni;

import java.io.File;

public class Kdu_simple_file_source extends Kdu_compressed_source
{
    /**
     * Kakadu opens the file here and honours allow_seeks, while this stub opens nothing, ignores
     * allow_seeks and only checks the file and stores its name.
     */
    public void Open(String fname, boolean allow_seeks) throws KduException
    {
        if (!new File(fname).isFile() || !new File(fname).canRead())
            throw new KduException("Unable to open codestream file " + fname);
        file = fname;
        codestreamStart = 0;
    }
}
