/*
 * Holds the player's buffering and metadata reading percentages; the no-argument form starts both
 * at zero.
 */
package com.galdato.shell.internalplayer;

/**
 * Buffering state of the internal player
 */
public class BufferingState
{
	public int bufferingPercent;
	public int metadataReadingPercent;

	public BufferingState()
	{
		this(0, 0);
	}

	public BufferingState(int bufferingPercent, int metadataReadingPercent)
	{
		this.bufferingPercent = bufferingPercent;
		this.metadataReadingPercent = metadataReadingPercent;
	}
}
