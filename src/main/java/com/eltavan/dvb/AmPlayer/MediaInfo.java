package com.eltavan.dvb.AmPlayer;

/**
 * Stream meta information built by the native player (getMetaInfo). Java reads no field.
 */
public class MediaInfo {

	public MediaInfo() {
	}
}
