package com.galdato.shell.internalplayer;

/**
 * Ads configuration: an ad tag url and an optional ads id.
 */
public class AdsConfiguration
{
	public final String adTagUrl;
	public final String adsId;

	/**
	 * Ads id is left null when only the tag url is given.
	 */
	public AdsConfiguration(String adTagUrl)
	{
		this(adTagUrl, null);
	}

	public AdsConfiguration(String adTagUrl, String adsId)
	{
		this.adTagUrl = adTagUrl;
		this.adsId = adsId;
	}
}
