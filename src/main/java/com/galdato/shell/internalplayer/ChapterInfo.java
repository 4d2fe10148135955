/*
 * Holds one chapter's start and duration, as read from a parcel by BlurayInfo.
 */
package com.galdato.shell.internalplayer;

class ChapterInfo
{
	public int start;
	public int duration;

	public ChapterInfo()
	{
	}
}
