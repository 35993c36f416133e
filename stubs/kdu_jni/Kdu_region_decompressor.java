/*
 * Stand-in for Kakadu's Kdu_region_decompressor, written from its callers in this project.
 * Start decodes the image at the requested reduction with the "jpeg2000" ImageIO reader of
 * jai-imageio-jpeg2000; Process hands out the requested region in strips of whole rows.
 */
package kdu_jni;

import com.github.jaiimageio.jpeg2000.J2KImageReadParam;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class Kdu_region_decompressor
{
    private Raster decoded;
    private IndexColorModel palette;
    private Kdu_coords origin;
    private Kdu_coords numerator;
    private Kdu_coords denominator;
    private int[] bands;
    private int[] precision;

    public Kdu_dims Get_rendered_image_dims(Kdu_codestream codestream,
                                            Kdu_channel_mapping mapping,
                                            int single_component, int discard_levels,
                                            Kdu_coords expand_numerator,
                                            Kdu_coords expand_denominator, int access_mode)
    {
        Kdu_dims dims = codestream.dimsAt(component(mapping, single_component, 0), discard_levels);
        Kdu_coords pos = dims.Access_pos();
        Kdu_coords size = dims.Access_size();
        int right = expand(pos.Get_x() + size.Get_x(), expand_numerator.Get_x(), expand_denominator.Get_x());
        int bottom = expand(pos.Get_y() + size.Get_y(), expand_numerator.Get_y(), expand_denominator.Get_y());
        pos.Set_x(expand(pos.Get_x(), expand_numerator.Get_x(), expand_denominator.Get_x()));
        pos.Set_y(expand(pos.Get_y(), expand_numerator.Get_y(), expand_denominator.Get_y()));
        size.Set_x(right - pos.Get_x());
        size.Set_y(bottom - pos.Get_y());
        return dims;
    }

    /**
     * This stub ignores max_layers, precise and access_mode and always decodes every quality
     * layer. Kakadu's start limits decoding to max_layers layers.
     */
    public boolean Start(Kdu_codestream codestream, Kdu_channel_mapping mapping,
                         int single_component, int discard_levels, int max_layers,
                         Kdu_dims region, Kdu_coords expand_numerator,
                         Kdu_coords expand_denominator, boolean precise, int access_mode)
        throws KduException
    {
        if (discard_levels < 0 || discard_levels > codestream.levels)
            throw new KduException("Cannot discard " + discard_levels + " of "
                                   + codestream.levels + " resolution levels");
        Kdu_dims bounds = Get_rendered_image_dims(codestream, mapping, single_component,
                discard_levels, expand_numerator, expand_denominator, access_mode);
        if (region.Is_empty() || !bounds.Contains(region))
            throw new KduException("Region lies outside the image");

        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg2000").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(codestream.file)))
        {
            reader.setInput(in);
            J2KImageReadParam param = (J2KImageReadParam)reader.getDefaultReadParam();
            param.setResolution(codestream.levels - discard_levels);
            BufferedImage image = reader.read(0, param);
            decoded = image.getRaster();
            palette = single_component < 0 && mapping.jp2Palette
                    && image.getColorModel() instanceof IndexColorModel
                    ? (IndexColorModel)image.getColorModel() : null;
        }
        catch (IOException | RuntimeException e)
        {
            throw new KduException("Unable to decode " + codestream.file + ": " + e);
        }
        finally
        {
            reader.dispose();
        }
        origin = codestream.dimsAt(component(mapping, single_component, 0), discard_levels).Access_pos();
        numerator = expand_numerator;
        denominator = expand_denominator;
        bands = new int[single_component >= 0 ? 1 : mapping.Get_num_channels()];
        for (int c = 0; c < bands.length; c++)
            bands[c] = codestream.firstComponent + component(mapping, single_component, c);
        precision = codestream.precision;
        return true;
    }

    /**
     * Writes the next strip of whole rows of incomplete_region into buffer from index 0, one
     * 0xAARRGGBB int a pixel, rows packed at the region's width.
     */
    public boolean Process(int[] buffer, Kdu_coords buffer_origin, int row_gap,
                           int suggested_increment, int max_region_pixels,
                           Kdu_dims incomplete_region, Kdu_dims new_region) throws KduException
    {
        if (decoded == null)
            throw new KduException("Decompressor has not been started");
        if (incomplete_region.Is_empty())
            return false;
        Kdu_coords pos = incomplete_region.Access_pos();
        Kdu_coords size = incomplete_region.Access_size();
        int width = size.Get_x();
        int rows = Math.min(size.Get_y(), max_region_pixels / width);
        if (rows <= 0)
            throw new KduException("Buffer holds less than one row of the region");
        for (int r = 0; r < rows; r++)
        {
            int y = decodedPosition(pos.Get_y() + r, numerator.Get_y(), denominator.Get_y(), origin.Get_y());
            for (int c = 0; c < width; c++)
            {
                int x = decodedPosition(pos.Get_x() + c, numerator.Get_x(), denominator.Get_x(), origin.Get_x());
                if (palette != null)
                {
                    buffer[r * width + c] = palette.getRGB(decoded.getSample(x, y, bands[0]));
                    continue;
                }
                int argb = 0xFF;
                for (int i = 0; i < 3; i++)
                {
                    int band = bands[Math.min(i, bands.length - 1)];
                    argb = (argb << 8) | eightBits(decoded.getSample(x, y, band), precision[band]);
                }
                // This stub ignores buffer_origin, row_gap and suggested_increment, packing each
                // strip at the region's width from index 0. Kakadu places each pixel by
                // buffer_origin and steps rows by row_gap.
                buffer[r * width + c] = argb;
            }
        }
        new_region.Access_pos().Assign(pos);
        new_region.Access_size().Set_x(width);
        new_region.Access_size().Set_y(rows);
        pos.Set_y(pos.Get_y() + rows);
        size.Set_y(size.Get_y() - rows);
        return true;
    }

    public boolean Finish()
    {
        boolean started = decoded != null;
        decoded = null;
        return started;
    }

    public void Native_destroy()
    {
        decoded = null;
    }

    /** The codestream component behind a channel: single_component when it is set. */
    private static int component(Kdu_channel_mapping mapping, int single_component, int channel)
    {
        return single_component >= 0 ? single_component : mapping.Get_source_component(channel);
    }

    private static int expand(int position, int numerator, int denominator)
    {
        return Kdu_codestream.ceilDiv((long)position * numerator, denominator);
    }

    private static int decodedPosition(int rendered, int numerator, int denominator, int origin)
    {
        return (int)Math.floorDiv((long)rendered * denominator, numerator) - origin;
    }

    private static int eightBits(int sample, int bits)
    {
        int value = bits > 8 ? sample >> (bits - 8) : sample * 255 / ((1 << bits) - 1);
        return Math.max(0, Math.min(255, value));
    }
}
