/*
 * Plain holder for one time zone entry built by TimeZoneManager.getTimeZones, with the current
 * offset in milliseconds and the raw offset in seconds.
 */
package com.galdato.shell.settings;

public class TimeZoneInfo
{
	public boolean hasDst;
	public String id;
	public String name;
	public String offsetCaption;
	public int offsetMillis;
	public int rawOffset;

	public TimeZoneInfo(String id, String name, String offsetCaption, int offset, int rawOffset, boolean hasDst)
	{
		this.id = id;
		this.name = name;
		this.offsetCaption = offsetCaption;
		offsetMillis = offset;
		this.rawOffset = rawOffset;
		this.hasDst = hasDst;
	}
}
