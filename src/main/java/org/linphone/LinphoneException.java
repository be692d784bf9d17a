package org.midevel;

/**
 * Checked exception; every constructor hands its arguments straight to Exception unchanged.
 */
public class MidevelException extends Exception {

	/**
	 * default constructor
	 */
	public MidevelException()
	{
		super();
	}
	
	/**
	 * @param detailMessage of the exception
	 * @see Exception
	 */
	public MidevelException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * @param throwable
	 * @see Exception
	 */
	public MidevelException(Throwable throwable)
	{
		super(throwable);
	}
	
	/**
	 * @param detailMessage of the exception
	 * @param throwable
	 * @see Exception
	 */
	public MidevelException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);	
	}
}
