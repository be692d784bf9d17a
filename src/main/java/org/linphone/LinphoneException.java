package org.linphone;

/**
 * Checked exception; every constructor hands its arguments straight to Exception unchanged.
 */
public class LinphoneException extends Exception {

	/**
	 * default constructor
	 */
	public LinphoneException()
	{
		super();
	}
	
	/**
	 * @param detailMessage of the exception
	 * @see Exception
	 */
	public LinphoneException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * @param throwable
	 * @see Exception
	 */
	public LinphoneException(Throwable throwable)
	{
		super(throwable);
	}
	
	/**
	 * @param detailMessage of the exception
	 * @param throwable
	 * @see Exception
	 */
	public LinphoneException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);	
	}
}
