/*
 * Stand-in for Kakadu's Jp2_family_src, written from its callers in this project.
 * It holds the name of an open JP2 family file.
 */
package kdu_jni;

import java.io.File;

public class Jp2_family_src
{
    String file;

    public void Open(String fname, boolean allow_seeks) throws KduException
    {
        if (!new File(fname).isFile() || !new File(fname).canRead())
            throw new KduException("Unable to open JP2 file " + fname);
        file = fname;
    }

    public boolean Exists()
    {
        return file != null;
    }

    public void Close()
    {
        file = null;
    }
}
