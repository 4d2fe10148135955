/*
 * Checked exception the EPG scanner throws when a native call fails.
 */
package com.eltavan.dvbmw;

public class DVBEPGScannerException extends Exception
{
	public DVBEPGScannerException()
	{
		super();
	}

	public DVBEPGScannerException(String msg)
	{
		super(msg);
	}
}
