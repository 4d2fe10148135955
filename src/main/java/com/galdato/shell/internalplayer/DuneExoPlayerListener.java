package com.galdato.shell.internalplayer;

import com.google.android.exoplayer2.Format;

/**
 * Told by EventLogger when ExoPlayer's renderers get a new input format.
 */
public interface DuneExoPlayerListener {
    void onAudioInputFormatChanged(Format format);
    void onVideoInputFormatChanged(Format format);
}
