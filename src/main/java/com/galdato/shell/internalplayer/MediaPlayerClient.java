/*
 * Binder callback object that hands each notify call straight to the wrapped MediaPlayerExt's
 * postEvent, with its arguments unchanged.
 */
package com.galdato.shell.internalplayer;

import android.os.IBinder;
import android.os.Parcel;

public class MediaPlayerClient extends IMediaPlayerClient.Stub 
{
	private static final String TAG = "MediaPlayerClient";

	private static final boolean DEBUG = false;

	private MediaPlayerExt mMp;

	/**
	 * Wraps mp in a new client and returns it as an IBinder.
	 */
	public static IBinder create(MediaPlayerExt mp)
	{
		return (new MediaPlayerClient(mp)).asBinder();
	}  

	public MediaPlayerClient(MediaPlayerExt mp)
	{
		mMp = mp;
	}

	public void notify(int what, int arg1, int arg2, Parcel parcelData)
	{
		mMp.postEvent(what, arg1, arg2, parcelData);
	}
}
