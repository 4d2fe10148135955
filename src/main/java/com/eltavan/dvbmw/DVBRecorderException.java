/*
 * Checked exception that carries an optional detail message to its caller.
 */
package com.eltavan.dvbmw;

public class DVBRecorderException extends Exception
{
	public DVBRecorderException()
	{
		super();
	}
	public DVBRecorderException(String msg)
	{
		super(msg);
	}
}
