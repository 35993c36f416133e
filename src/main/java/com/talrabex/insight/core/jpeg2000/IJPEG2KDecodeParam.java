/*
 * Describes which part of a JPEG2000 image to decode and at what size, as plain read-write
 * properties. The region and size values are strings in the formats given in the interface's own
 * comment.
 */
package com.talrabex.insight.core.jpeg2000;

/**
 * Decode parameters. Regions have the form "{top,left},{height,width}", in pixels for
 * getRegion and in fractions of the image for getRegionbyFloat. A result dimension has the
 * form "{height,width}"; a 0 on one side keeps the aspect ratio.
 */
public interface IJPEG2KDecodeParam
{
	int getLevelReductionFactor();

	void setLevelReductionFactor(int levelReductionFactor);

	String getRegion();

	void setRegion(String region);

	String getRegionbyFloat();

	void setRegionbyFloat(String regionbyFloat);

	String getResultDimension();

	void setResultDimension(String resultDimension);
}//IJPEG2KDecodeParam
