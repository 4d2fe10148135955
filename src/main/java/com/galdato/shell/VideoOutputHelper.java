package com.galdato.shell;

/**
 * Video output state kept by the native UI core, which registers the natives when MainActivity
 * loads it.
 */
public class VideoOutputHelper
{
    /** True when the native core cancelled the pending video output change (playback stopped). */
    public static native boolean isInterrupted();
}
