/*
 * Extends the base MediaPlayer implementation only by holding a Handler passed in at construction;
 * all playback behaviour is inherited.
 */
package com.galdato.shell.internalplayer;

import android.os.Handler;

public class MediaPlayerImplGeneric extends MediaPlayerImpl
{
    Handler mainHandler;

    public MediaPlayerImplGeneric(InternalPlayer internalPlayer, Handler mainHandler)
    {
        super(internalPlayer);
        this.mainHandler = mainHandler;
    }

}
