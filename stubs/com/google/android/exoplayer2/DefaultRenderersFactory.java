// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultRenderersFactory. Only the members the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    protected final Context context;

    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
        this.context = context;
    }

    public AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        return new DefaultAudioSink(AudioCapabilities.getCapabilities(context), new DefaultAudioSink.DefaultAudioProcessorChain(),
                enableFloatOutput, enableAudioTrackPlaybackParams, enableOffload ? 1 : 0);
    }
}
