/*
 * Runs JPEG2KExtract end to end. It builds three 300x200 inputs once in a temporary folder (a JP2
 * file, a bare codestream and a JP2 with a four-colour palette), runs the extractor's main or
 * extractImage to write a JPEG, then reads that JPEG back and checks its size and the colour at
 * the centre of each quarter. The static paths set in makeInputs are shared by every test. Bad
 * requests must surface as JPEG2KException. Run without an input, the program must print its usage
 * and exit with status 0.
 */
package com.talrabex.insight.core.jpeg2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's jobs, run on a 300x200 picture whose quarters are red, green (top) and blue,
 * yellow (bottom), encoded losslessly with 3 decomposition levels.
 */
public class JPEG2KExtractTest
{
	/**
	 * JUnit creates the folder before makeInputs runs and deletes it after the last test. The
	 * encoded inputs and every out.jpg therefore exist only while this class runs.
	 */
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static String jp2;
	private static String j2c;
	private static String paletteJp2;

	@BeforeClass
	public static void makeInputs() throws IOException
	{
		BufferedImage picture = new BufferedImage(300, 200, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = picture.createGraphics();
		Color[] quarters = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int q = 0; q < 4; q++)
		{
			g.setColor(quarters[q]);
			// q % 2 picks the column and q / 2 the row. For example, q = 3 fills x 150 and y 100
			// onward, which makes the bottom-right quarter yellow.
			g.fillRect(q % 2 * 150, q / 2 * 100, 150, 100);
		}
		g.dispose();
		jp2 = encode(picture, "picture.jp2", false);
		j2c = encode(picture, "picture.j2c", true);
		// A byte of -1 is 255, so the palette entries 0 to 3 are exactly red, green, blue and
		// yellow, the same four colours as the quarters.
		byte[] red = {-1, 0, 0, -1}, green = {0, -1, 0, -1}, blue = {0, 0, -1, 0};
		BufferedImage indexed = new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 4, red, green, blue));
		// Drawing into the indexed image maps each colour to a palette entry. Every quarter colour
		// is in the palette, so each quarter keeps its exact colour.
		indexed.createGraphics().drawImage(picture, 0, 0, null);
		paletteJp2 = encode(indexed, "palette.jp2", false);
	}

	private static String encode(BufferedImage picture, String name, boolean codestreamOnly) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		// The cast assumes the first "jpeg2000" writer is the jai-imageio one, whose parameters
		// have the J2K-specific setters.
		J2KImageWriteParam param = (J2KImageWriteParam)writer.getDefaultWriteParam();
		param.setLossless(true);
		// With 3 decomposition levels, reductions 0 to 3 are possible. reportsBadRequests relies
		// on -reduce 4 being one level too many.
		param.setNumDecompositionLevels(3);
		// True writes a bare codestream with no JP2 boxes around it, which is the .j2c input.
		param.setWriteCodeStreamOnly(codestreamOnly);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
		{
			writer.setOutput(out);
			writer.write(null, new IIOImage(picture, null, null), param);
		}
		writer.dispose();
		return file.getPath();
	}

	/**
	 * Appends "-o <folder>/out.jpg" to the arguments, runs main and reads the JPEG back. Every
	 * call reuses the same output path, so a run that writes nothing would read a file left by an
	 * earlier call.
	 */
	private static BufferedImage extract(String... args) throws Exception
	{
		String output = new File(folder.getRoot(), "out.jpg").getPath();
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-o";
		all[args.length + 1] = output;
		JPEG2KExtract.main(all);
		return ImageIO.read(new File(output));
	}

	/** The image has this size, and its quarters are red, green, blue and yellow. */
	private static void assertQuarters(int width, int height, BufferedImage image)
	{
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		int[] expected = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
		for (int q = 0; q < 4; q++)
		{
			// Samples the centre of each quarter. For 300x200 the points are (75,50), (225,50),
			// (75,150) and (225,150). For example, q = 1 gives x = 75 + 1*300/2 = 225.
			int actual = image.getRGB(width / 4 + q % 2 * width / 2, height / 4 + q / 2 * height / 2);
			// Shifts 0, 8 and 16 compare blue, green and red, each within 40 to allow for JPEG
			// loss. Alpha is not checked.
			for (int shift = 0; shift <= 16; shift += 8)
				assertEquals("quarter " + q, expected[q] >> shift & 0xFF, actual >> shift & 0xFF, 40);
		}
	}

	@Test
	public void extractsJp2File() throws Exception
	{
		assertQuarters(300, 200, extract("-i", jp2));
		// Passes only if decoding turns the palette indices back into the four colours.
		assertQuarters(300, 200, extract("-i", paletteJp2));
	}

	@Test
	public void extractsRawCodestream() throws Exception
	{
		assertQuarters(300, 200, extract("-i", j2c));
	}

	@Test
	public void reducesResolution() throws Exception
	{
		// One level of reduction halves each side, so 300x200 becomes 150x100.
		assertQuarters(150, 100, extract("-i", jp2, "-reduce", "1"));
	}

	@Test
	public void cropsIntegerRegion() throws Exception
	{
		// rows 50 to 149, columns 75 to 224: the quarters meet at the crop's centre
		assertQuarters(150, 100, extract("-i", jp2, "-int_region", "{50,75},{100,150}"));
	}

	@Test
	public void cropsFractionalRegion() throws Exception
	{
		// With {top,left},{height,width} in fractions, top = 0.25*200 = 50, left = 0.25*300 = 75,
		// height = 100 and width = 150. This is the same crop as cropsIntegerRegion, taken from
		// the bare codestream.
		assertQuarters(150, 100, extract("-i", j2c, "-region", "{0.25,0.25},{0.5,0.5}"));
	}

	@Test
	public void printsUsageWithoutInput() throws Exception
	{
		// Runs the program in its own JVM on the test classpath, with stderr merged into stdout.
		// Whatever the usage path prints, and however it ends, does not touch this JVM.
		Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), JPEG2KExtract.class.getName(), "-o", "out.jpg")
				.redirectErrorStream(true).start();
		// Reads all the output before waiting, so the child cannot block on a full pipe while this
		// thread waits for it.
		String printed = new String(java.getInputStream().readAllBytes());
		assertEquals(0, java.waitFor());
		assertTrue(printed, printed.contains("-i <input>  -o <output>"));
	}

	@Test
	public void scalesToResultDimension() throws Exception
	{
		JPEG2KDecodeParam params = new JPEG2KDecodeParam();
		// {40,0} asks for height 40, with the width taken from the aspect ratio: 300*40/200 = 60.
		// Level 2 gives 75x50, which still covers 60x40, while level 3 would give 38x25. That is
		// why the reduction 2 is expected.
		params.setResultDimension("{40,0}");
		File output = new File(folder.getRoot(), "sized.jpg");
		JPEG2KExtract.extractImage(jp2, output.getPath(), params);
		assertEquals(2, params.getLevelReductionFactor());
		assertQuarters(60, 40, ImageIO.read(output));
	}

	@Test
	public void displaysImage() throws Exception
	{
		File output = new File(folder.getRoot(), "shown.jpg");
		// The trailing true makes extractImage show the result in a frame titled "ImageDisplayer".
		// This needs a display, because a headless JVM throws HeadlessException when a JFrame is
		// created.
		JPEG2KExtract.extractImage(jp2, output.getPath(), new JPEG2KDecodeParam(), true);
		JFrame shown = null;
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && "ImageDisplayer".equals(frame.getTitle()))
				shown = (JFrame)frame;
		assertNotNull(shown);
		try
		{
			assertTrue(shown.getContentPane().getComponent(0) instanceof ImagePanel3);
			assertQuarters(300, 200, ImageIO.read(output));
		}
		finally
		{
			// Runs in finally, so the window does not outlive the test when an assertion fails.
			shown.dispose();
		}
	}

	@Test
	public void decodesRaster() throws Exception
	{
		// Uses the factory directly, without JPEG2KExtract. Default parameters decode the full
		// 300x200 image.
		Raster raster = JPEG2KCodec.createJPEG2KDecoder(j2c, new JPEG2KDecodeParam()).decodeAsRaster();
		assertEquals(300, raster.getWidth());
		assertEquals(200, raster.getHeight());
	}

	@Test
	public void reportsBadRequests() throws Exception
	{
		// The requests are a file that does not exist, a reduction beyond the 3 encoded levels,
		// and a region with a semicolon in place of a comma. Only JPEG2KException is caught, so
		// any other exception errors the test.
		String[][] requests = {
				{"-i", new File(folder.getRoot(), "missing.jp2").getPath()},
				{"-i", jp2, "-reduce", "4"},
				{"-i", jp2, "-int_region", "{0;0},{10,10}"}};
		for (String[] request : requests)
		{
			try
			{
				extract(request);
				fail("no error for " + String.join(" ", request));
			}
			catch (JPEG2KException expected)
			{
			}
		}
	}
}
