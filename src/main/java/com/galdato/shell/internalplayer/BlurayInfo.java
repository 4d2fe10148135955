/*
 * Rebuilds disc info from a parcel read in a fixed order: a path, then counted typed language
 * codes split into video, audio and subtitle lists, then counted chapter start and duration pairs.
 */
package com.galdato.shell.internalplayer;

import android.os.Parcel;

import java.util.ArrayList;

class BlurayInfo
{
	public String path;
	public ArrayList<String> videoLanguages = new ArrayList<>();
	public ArrayList<String> audioLanguages = new ArrayList<>();
	public ArrayList<String> subtitleLanguages = new ArrayList<>();
	public ArrayList<ChapterInfo> chapters = new ArrayList<>();

	public BlurayInfo(Parcel p)
	{
		p.setDataPosition(0);
		path = p.readString();
		for (int l = 0, count = p.readInt(); l < count; ++l)
		{
			// The language string is read before the type is checked, so an entry of an unknown
			// type is skipped without shifting the reads that follow.
			int type = p.readInt();
			String iso639_2 = p.readString();
			ArrayList<String> languages;
			switch (type)
			{
			case 'V':
				languages = videoLanguages;
				break;

			case 'A':
				languages = audioLanguages;
				break;

			case 'S':
				languages = subtitleLanguages;
				break;

			default:
				continue;
			}
			languages.add(iso639_2);
		}
		for (int c = 0, count = p.readInt(); c < count; ++c)
		{
			int start = p.readInt();
			int duration = p.readInt();
			ChapterInfo cinfo = new ChapterInfo();
			cinfo.start = start;
			cinfo.duration = duration;
			chapters.add(cinfo);
		}
	}

	public String getPath()
	{
		return path;
	}
}
