/*
 * Stand-in for Kakadu's Kdu_channel_mapping, written from its callers in this project.
 * Three colour channels from components 0 to 2, or one grey channel from component 0.
 * Configured from a JP2 header, it also has the decompressor apply the file's palette.
 */
package kdu_jni;

public class Kdu_channel_mapping
{
    private int[] sourceComponents = new int[0];
    boolean jp2Palette;

    public void Configure(Kdu_codestream codestream)
    {
        jp2Palette = false;
        sourceComponents = codestream.numComponents >= 3 ? new int[]{0, 1, 2} : new int[]{0};
    }

    /**
     * This stub ignores ignore_alpha and counts codestream components, whereas Kakadu maps
     * channels from the file's JP2 boxes.
     */
    public void Configure(Jp2_source source, boolean ignore_alpha) throws KduException
    {
        Kdu_codestream codestream = new Kdu_codestream();
        codestream.Create(source);
        Configure(codestream);
        codestream.Destroy();
        jp2Palette = true;
    }

    public int Get_num_channels()
    {
        return sourceComponents.length;
    }

    public int Get_source_component(int channel)
    {
        return sourceComponents[channel];
    }
}
