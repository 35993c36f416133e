/*
 * Decodes a JPEG2000 source with a decoder built from decode parameters, optionally resizes the
 * result to a requested dimension, optionally shows it in a window, and writes it as a JPEG
 * passing quality 1.0f. main reads flag/value pairs into the parameters and hands them to
 * extractImage, which logs the parameters, times each stage and flushes the images in a finally
 * block. showHelp exits the process, so a bad command line stops before any decoding starts.
 */
package com.talrabex.insight.core.jpeg2000;

import com.talrabex.insight.core.image.ImageScaling;
import com.talrabex.insight.core.util.CoreUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * Decodes a JPEG2000 image, optionally scales and displays it,
 * and writes the result as a JPEG file.
 */
public class JPEG2KExtract
{
	public JPEG2KExtract()
	{
	}

	
	/**
	* Logs the given decode parameters.
	*/
	public static void debugOut(IJPEG2KDecodeParam dparam)
	{
		CoreUtilities.logInfo("----------------------------------------");
		CoreUtilities.logInfo("Debug - params Object: " + dparam.toString());
		CoreUtilities.logInfo("Debug - Level Reduction Factor: " + dparam.getLevelReductionFactor());
		CoreUtilities.logInfo("Debug - Region: " + dparam.getRegion());
		CoreUtilities.logInfo("Debug - Region (float): " + dparam.getRegionbyFloat());
		CoreUtilities.logInfo("----------------------------------------");
	}//debugOut(IJPEG2KDecodeParam)
	

	/**
	 * Exits with status 0 after printing usage, even when reached through bad arguments, so no
	 * caller ever continues past this call.
	 */
	public static void showHelp()
	{
		CoreUtilities.logAlways("\nLuna Jpeg 2000 extractor\n");

		CoreUtilities.logAlways("The Jpeg2000 extractor normally reads its configuration\n"
			+ "information from a file named InsightJPEG2Compression.dat.\n"
			+ "However, you may override the options specified in that file by\n"
			+ "using the following command line options.");

		CoreUtilities.logAlways("\nUsage:\n"
			+ "   java com.talrabex.insight.core.jpeg2000.JPEG2KExtract\n"
			+ "   -i <input>  -o <output>\n"
			+ "   [-reduce <reduce>]\n"
			+ "   [-int_region <int_region> | -region <region>]");

		CoreUtilities.logAlways("\nOptions:" + "Usage options to come...");
				
		System.exit(0);
	}//showHelp()

	public static void main(String[] args) throws IOException, JPEG2KException
	{
		String input = null;
		String output = null;
		JPEG2KDecodeParam params = new JPEG2KDecodeParam();
		// Arguments are read as flag/value pairs; a trailing flag without a value is skipped here
		// and caught by the odd-length check below, e.g. "-i a.jp2 -o" has length 3, so only -i is
		// read and 3 % 2 != 0 shows help.
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			String value = args[i + 1];
			switch (args[i])
			{
				case "-i": input = value; break;
				case "-o": output = value; break;
				// A non-numeric value makes parseInt throw NumberFormatException, which main does
				// not catch.
				case "-reduce": params.setLevelReductionFactor(Integer.parseInt(value)); break;
				case "-int_region": params.setRegion(value); break;
				case "-region": params.setRegionbyFloat(value); break;
				// Any unknown flag, or a value in a flag's position, ends the process here.
				default: showHelp();
			}
		}
		if (input == null || output == null || args.length % 2 != 0)
			showHelp();
		extractImage(input, output, params);
	}//main(String[])
	
    public static void extractImage(String imageSource, String imageOutput, IJPEG2KDecodeParam params)  throws IOException, JPEG2KException
    {
    	extractImage(imageSource, imageOutput, params, false);
    }//extractImage(..)

    /**
     * Returns the image unchanged when there is no image, no parameters or no requested result
     * dimension; otherwise the requested dimension is resolved against the image's own width and
     * height before resizing.
     */
    static BufferedImage prepareImageForOutput(BufferedImage img, IJPEG2KDecodeParam params) throws JPEG2KException {
    	if (img == null || params == null || params.getResultDimension() == null)
    		return img;
    	return JPEG2KScaling.resize(img, JPEG2KScaling.parseAndResolve(
    			params.getResultDimension(), img.getWidth(), img.getHeight()));
    }

    public static void extractImage(String imageSource, String imageOutput, IJPEG2KDecodeParam params, boolean display)
         throws IOException, JPEG2KException
    {
    	long startTime = System.currentTimeMillis();
    	
    	IJPEG2KImageDecoder  decoder = JPEG2KCodec.createJPEG2KDecoder(imageSource, params);
		CoreUtilities.logInfo("Debug - Image source: " + imageSource);
		   	
		JPEG2KExtract.debugOut(params);
		BufferedImage origImg = null;
		BufferedImage destImg = null;
		
		try {
			origImg = decoder.decodeAsBufferedImage();
			destImg = prepareImageForOutput(origImg, params);
			// origImg is cleared so the finally block cannot flush it a second time; the decoded
			// image is flushed only when resizing returned a different object, because without a
			// resize it is the same image still needed for writing.
			BufferedImage decodedImg = origImg;
			origImg = null;
			// release the decoded image when scaling produced a separate one
			if (destImg != decodedImg && decodedImg != null)
				decodedImg.flush();

			long decodeEndTime = System.currentTimeMillis();
			// Elapsed milliseconds are divided by 1000.0 to log seconds, e.g. 2500 ms logs 2.5.
			CoreUtilities.logInfo("Time to decode and generate BufferedImage: " + ((decodeEndTime-startTime)/1000.0));

			if (display && destImg != null) {
				displayImage(destImg);
			}
			
			long displayEndTime = System.currentTimeMillis();
			CoreUtilities.logInfo("Time to display BufferedImage: " + ((displayEndTime-decodeEndTime)/1000.0));
			
			// A null decode result skips writing, so no output file is created.
			if (destImg != null) {
				ImageScaling.writeJpeg(destImg, new File(imageOutput), 1.0f);
		        
		        long writeEndTime = System.currentTimeMillis();
		        CoreUtilities.logInfo("Time to encode and write image: " + ((writeEndTime-displayEndTime)/1000.0));
			}
		} finally {
			// Runs on success and on failure, so the output image is flushed even if writing
			// throws.
			if (destImg != null)
				destImg.flush();
			if (origImg != null)
				origImg.flush();
		}
	}
    

    /**
     * Sizes the frame to the image plus 15 pixels of height; setVisible returns at once, so
     * extractImage goes on to write the file while the window stays open.
     */
    private static void displayImage(BufferedImage buffImage)
    {
    	ImagePanel3 imagePanel = new ImagePanel3(buffImage);
		 JFrame iFrame = new JFrame("ImageDisplayer");	 
		 
		 iFrame.addWindowListener(new WindowAdapter() {
		 	public void windowClosing(WindowEvent e) {
		 		// Closing the window ends the whole process, not just the frame.
		 		System.exit(0);
		 	}//windowClosing(WindowEvent)
		 });//WindowAdapter()
		 
		 iFrame.getContentPane().add(imagePanel, BorderLayout.CENTER);
		 iFrame.setSize(new Dimension(buffImage.getWidth(), buffImage.getHeight() + 15 ));
		 iFrame.setVisible(true);
    }//displayImage(BufferedImage)
}//JPEG2KExtract
