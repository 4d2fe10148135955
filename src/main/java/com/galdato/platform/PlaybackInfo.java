/*
 * Records what is playing, the window rectangle it is shown in, and which video engine is used,
 * with a copy constructor for snapshots.
 */
package com.galdato.platform;

public class PlaybackInfo {

    public static final int VIDEO_ENGINE_UNKNOWN = -1;
    public static final int VIDEO_ENGINE_MEDIA_CODEC_OMX = 0;
    public static final int VIDEO_ENGINE_PLATFORM_NATIVE = 100;

    /**
     * Copies the window fields and engine and builds a new VideoContent from the source's, so the
     * copy does not share that object with v.
     */
    public PlaybackInfo(PlaybackInfo v) {
        videoContent = new VideoContent(v.videoContent);
        windowX = v.windowX;
        windowY = v.windowY;
        windowW = v.windowW;
        windowH = v.windowH;
        videoEngine = v.videoEngine;
    }

    /**
     * Stores videoContent as given, without copying it.
     */
    public PlaybackInfo(VideoContent videoContent, int windowX, int windowY, int windowW, int windowH, int videoEngine) {
        this.videoContent = videoContent;
        this.windowX = windowX;
        this.windowY = windowY;
        this.windowW = windowW;
        this.windowH = windowH;
        this.videoEngine = videoEngine;
    }

    public VideoContent videoContent;
    public int windowX;
    public int windowY;
    public int windowW;
    public int windowH;
    public int videoEngine;
}
