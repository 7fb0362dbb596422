/*
 * Checked exception for a failed request, with constructors combining an optional message and an
 * optional cause.
 */
package com.taldetor.android.api.service;

public class RequestFailedException extends Exception
{
	public RequestFailedException()
	{
	}

	public RequestFailedException(String detailMessage)
	{
		super (detailMessage);
	}

	public RequestFailedException(String detailMessage, Throwable throwable)
	{
		super (detailMessage, throwable);
	}

	public RequestFailedException(Throwable throwable)
	{
		super (throwable);
	}
}
