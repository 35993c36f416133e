/*
 * A checked exception that carries either a message or another failure as its cause.
 */
package com.talrabex.insight.core.jpeg2000;

/**
 * Reports a JPEG2000 decode or scaling failure.
 */
public class JPEG2KException extends Exception
{
	public JPEG2KException(String message)
	{
		super(message);
	}

	public JPEG2KException(Throwable cause)
	{
		super(cause);
	}
}//JPEG2KException
