/*
 * Checked exception for push-service failures; the two-argument constructor keeps the cause only
 * in innerException, so getCause returns null.
 */
package com.solroro.cloudpush;

public class PushServiceException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private Exception innerException = null;
	
	public PushServiceException(String msg)
	{
		super(msg);
	}
	
	public PushServiceException(String msg, Exception innerException)
	{
		super(msg);
		this.innerException = innerException;
	}
	
	public Exception getInnerException()
	{
		return this.innerException;
	}
}
