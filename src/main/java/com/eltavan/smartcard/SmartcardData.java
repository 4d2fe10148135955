package com.eltavan.smartcard;

/**
 * Data block exchanged with the smartcard reader: built and filled by the native library
 * (Read, TransferT0, Reset) and handed back to it (Write, TransferT0). Java reads no field.
 */
public class SmartcardData
{

	public SmartcardData() {
	}
}
