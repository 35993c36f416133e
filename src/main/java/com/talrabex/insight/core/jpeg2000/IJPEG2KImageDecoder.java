/*
 * Turns one JPEG2000 source into either a Raster or a BufferedImage, shaped by the decode
 * parameters it holds. Those parameters can be replaced between decodes.
 */
package com.talrabex.insight.core.jpeg2000;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

/**
 * Decodes one JPEG2000 source with its decode parameters.
 */
public interface IJPEG2KImageDecoder
{
	IJPEG2KDecodeParam getJPEG2KDecodeParam();

	void setJPEG2KDecodeParam(IJPEG2KDecodeParam currentParam);

	Raster decodeAsRaster() throws IOException, JPEG2KException;

	BufferedImage decodeAsBufferedImage() throws IOException, JPEG2KException;
}//IJPEG2KImageDecoder
