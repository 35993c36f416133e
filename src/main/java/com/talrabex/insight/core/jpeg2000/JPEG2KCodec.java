/*
 * Always returns a JPEG2KImageDecoderKDU for the file and parameters it is given. Callers see only
 * the decoder interface.
 */
package com.talrabex.insight.core.jpeg2000;

/**
 * Creates JPEG2000 decoders.
 */
public class JPEG2KCodec
{
	public static IJPEG2KImageDecoder createJPEG2KDecoder(String sourceFile, IJPEG2KDecodeParam param)
	{
		return new JPEG2KImageDecoderKDU(sourceFile, param);
	}//createJPEG2KDecoder(String, IJPEG2KDecodeParam)
}//JPEG2KCodec
