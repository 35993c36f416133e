/*
 * Writes images as JPEG files at a chosen compression quality, and resizes images with bicubic
 * interpolation, using standard Java imaging. The two static methods share no state, so they can
 * be called in any order.
 */
package com.talrabex.insight.core.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Resizes images and writes them as JPEG files.
 */
public class ImageScaling
{
	/**
	 * Writes the image as a JPEG at the given quality, from 0.0 to 1.0.
	 */
	public static void writeJpeg(BufferedImage image, File file, float quality) throws IOException
	{
		// Takes the first JPEG writer ImageIO offers. When no writer is registered, next() throws
		// NoSuchElementException.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
		{
			// ImageIO returns null when it cannot make a stream for the file, so this step reports
			// the failure as an IOException.
			if (out == null)
				throw new IOException("Unable to write " + file);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// The writer applies setCompressionQuality only in explicit mode, and it throws
			// IllegalStateException in any other mode, so this order is needed.
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		finally
		{
			// Runs in finally, so the writer is released even when opening the stream or writing
			// fails.
			writer.dispose();
		}
	}//writeJpeg(BufferedImage, File, float)

	/**
	 * Returns a new image of exactly width by height, bicubically interpolated. A size that is not
	 * positive throws IllegalArgumentException.
	 */
	public static BufferedImage resize(BufferedImage source, int width, int height)
	{
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor. A custom-type source is
		// therefore redrawn into plain RGB, which drops any alpha.
		int type = source.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : source.getType();
		BufferedImage result = new BufferedImage(width, height, type);
		Graphics2D g = result.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Stretches the source to fill the target exactly, without keeping the aspect ratio.
			// For example, 300x200 resized to 100x100 is squashed horizontally.
			g.drawImage(source, 0, 0, width, height, null);
		}
		finally
		{
			g.dispose();
		}
		return result;
	}//resize(BufferedImage, int, int)
}//ImageScaling
