/*
 * Stand-in for Kakadu's Jp2_source, written from its callers in this project.
 * Read_header walks the JP2 boxes to the contiguous codestream box (jp2c).
 */
package kdu_jni;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

public class Jp2_source extends Kdu_compressed_source
{
    private static final int SIGNATURE_BOX = 0x6A502020; // "jP  "
    private static final int SIGNATURE = 0x0D0A870A;
    private static final int CODESTREAM_BOX = 0x6A703263; // "jp2c"

    public void Open(Jp2_family_src src, Jp2_locator loc) throws KduException
    {
        if (!src.Exists())
            throw new KduException("JP2 family source is not open");
        file = src.file;
    }

    /**
     * This stub only finds where the codestream starts. Kakadu's read_header also parses the JP2
     * header box, such as its palette and channel definitions.
     */
    public boolean Read_header() throws KduException
    {
        if (!Exists())
            throw new KduException("JP2 source is not open");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            if (in.readInt() != 12 || in.readInt() != SIGNATURE_BOX || in.readInt() != SIGNATURE)
                throw new KduException("Not a JP2 file: " + file);
            long offset = 12;
            while (true)
            {
                long length = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                int headerLength = 8;
                if (length == 1)
                {
                    length = in.readLong();
                    headerLength = 16;
                }
                if (type == CODESTREAM_BOX)
                {
                    codestreamStart = offset + headerLength;
                    return true;
                }
                if (length < headerLength)
                    break;
                in.skipNBytes(length - headerLength);
                offset += length;
            }
        }
        catch (EOFException e)
        {
            // no codestream box before the end of the file
        }
        catch (IOException e)
        {
            throw new KduException("Unable to read " + file + ": " + e.getMessage());
        }
        throw new KduException("No codestream box in " + file);
    }
}
