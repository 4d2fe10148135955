// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): VideoFrameMetadataListener. Only the members the app calls.
package com.google.android.exoplayer2.video;

import android.media.MediaFormat;

import com.google.android.exoplayer2.Format;

public interface VideoFrameMetadataListener {
    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}
