/*
 * Stand-in for Kakadu's Kdu_codestream, written from its callers in this project.
 * Create reads the codestream's main header: SIZ for the image and its components, COD for
 * the number of decomposition levels.
 */
package kdu_jni;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class Kdu_codestream
{
    private static final int SOC = 0xFF4F;
    private static final int SIZ = 0xFF51;
    private static final int COD = 0xFF52;
    private static final int SOT = 0xFF90;

    String file;
    int levels;
    int firstComponent;
    int numComponents;
    int[] precision;
    private int imageX0, imageY0, imageX1, imageY1;
    private int[] subX, subY;

    public void Create(Kdu_compressed_source source) throws KduException
    {
        if (!source.Exists())
            throw new KduException("Compressed source is not open");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(source.file))))
        {
            in.skipNBytes(source.codestreamStart);
            if (in.readUnsignedShort() != SOC || in.readUnsignedShort() != SIZ)
                throw new KduException("Not a JPEG 2000 codestream: " + source.file);
            in.skipNBytes(4); // Lsiz, Rsiz
            imageX1 = in.readInt();
            imageY1 = in.readInt();
            imageX0 = in.readInt();
            imageY0 = in.readInt();
            in.skipNBytes(16); // tile size and tile origin
            int total = in.readUnsignedShort();
            precision = new int[total];
            subX = new int[total];
            subY = new int[total];
            for (int c = 0; c < total; c++)
            {
                precision[c] = (in.readUnsignedByte() & 0x7F) + 1;
                subX[c] = in.readUnsignedByte();
                subY[c] = in.readUnsignedByte();
            }
            int marker;
            while ((marker = in.readUnsignedShort()) != COD)
            {
                if (marker == SOT)
                    throw new KduException("No COD marker in the main header of " + source.file);
                in.skipNBytes(in.readUnsignedShort() - 2);
            }
            in.skipNBytes(7); // Lcod, Scod, progression order, layers, multiple component transform
            levels = in.readUnsignedByte();
            firstComponent = 0;
            numComponents = total;
            file = source.file;
        }
        catch (IOException e)
        {
            throw new KduException("Unable to read the codestream of " + source.file + ": " + e);
        }
    }

    public boolean Exists()
    {
        return file != null;
    }

    public void Destroy()
    {
        file = null;
    }

    public void Get_dims(int comp_idx, Kdu_dims dims)
    {
        dims.Assign(dimsAt(comp_idx, 0));
    }

    public void Get_subsampling(int comp_idx, Kdu_coords subs)
    {
        subs.Set_x(subX[firstComponent + comp_idx]);
        subs.Set_y(subY[firstComponent + comp_idx]);
    }

    /**
     * This stub returns only the main header's COD value. Kakadu's version returns the minimum
     * over all tile-components.
     */
    public int Get_min_dwt_levels()
    {
        return levels;
    }

    /**
     * This stub ignores discard_levels, max_layers and region_of_interest, so Get_dims still
     * reports full-resolution sizes. Kakadu's codestream shrinks the reported dimensions by the
     * discarded levels.
     */
    public void Apply_input_restrictions(int first_component, int max_components,
                                         int discard_levels, int max_layers,
                                         Kdu_dims region_of_interest, int access_mode)
    {
        int available = precision.length - first_component;
        firstComponent = first_component;
        numComponents = max_components > 0 ? Math.min(max_components, available) : available;
    }

    /** A component's dims with discard_levels resolution levels taken off, each edge rounded up. */
    Kdu_dims dimsAt(int comp_idx, int discard_levels)
    {
        long divisorX = (long)subX[firstComponent + comp_idx] << discard_levels;
        long divisorY = (long)subY[firstComponent + comp_idx] << discard_levels;
        Kdu_dims dims = new Kdu_dims();
        dims.Access_pos().Set_x(ceilDiv(imageX0, divisorX));
        dims.Access_pos().Set_y(ceilDiv(imageY0, divisorY));
        dims.Access_size().Set_x(ceilDiv(imageX1, divisorX) - dims.Access_pos().Get_x());
        dims.Access_size().Set_y(ceilDiv(imageY1, divisorY) - dims.Access_pos().Get_y());
        return dims;
    }

    static int ceilDiv(long value, long divisor)
    {
        return (int)-Math.floorDiv(-value, divisor);
    }
}
