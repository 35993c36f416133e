/*
 * A mutable holder for decode settings: a level reduction and three optional strings. They are
 * stored exactly as given, with no parsing or checks.
 */
package com.talrabex.insight.core.jpeg2000;

/**
 * Decode parameters: no reduction, no region and no result size until set.
 */
public class JPEG2KDecodeParam implements IJPEG2KDecodeParam
{
	/**
	 * 0 means full resolution. Decoding can change a caller's object: the extract test expects
	 * JPEG2KExtract.extractImage to set this to 2 when asked for {40,0} from a 300x200 image.
	 */
	private int levelReductionFactor = 0;
	private String region = null;
	private String regionbyFloat = null;
	private String resultDimension = null;

	public int getLevelReductionFactor()
	{
		return levelReductionFactor;
	}

	public void setLevelReductionFactor(int levelReductionFactor)
	{
		this.levelReductionFactor = levelReductionFactor;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getRegionbyFloat()
	{
		return regionbyFloat;
	}

	public void setRegionbyFloat(String regionbyFloat)
	{
		this.regionbyFloat = regionbyFloat;
	}

	public String getResultDimension()
	{
		return resultDimension;
	}

	public void setResultDimension(String resultDimension)
	{
		this.resultDimension = resultDimension;
	}
}//JPEG2KDecodeParam
