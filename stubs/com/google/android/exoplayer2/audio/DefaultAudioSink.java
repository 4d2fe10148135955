// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): DefaultAudioSink. Only the members the app calls.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;

import java.nio.ByteBuffer;

/** Takes the buffers it is handed and counts their time; plays nothing. */
public final class DefaultAudioSink implements AudioSink {
    public static class DefaultAudioProcessorChain {
        public DefaultAudioProcessorChain() {}
    }

    private final AudioCapabilities capabilities;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;
    private boolean skipSilence;
    private boolean ended;
    private long lastPtsUs = C.TIME_UNSET;

    public DefaultAudioSink(AudioCapabilities capabilities, DefaultAudioProcessorChain chain, boolean enableFloatOutput,
                            boolean enableAudioTrackPlaybackParams, int offloadMode) {
        this.capabilities = capabilities;
    }

    @Override public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
        if (inputFormat.channelCount != Format.NO_VALUE && inputFormat.channelCount > Math.max(8, capabilities.getMaxChannelCount()))
            throw new ConfigurationException("channels " + inputFormat.channelCount);
        ended = false;
    }
    @Override public void disableTunneling() {}
    @Override public void enableTunnelingV21() {}
    @Override public void experimentalFlushWithoutAudioTrackRelease() { flush(); }
    @Override public void flush() { lastPtsUs = C.TIME_UNSET; ended = false; }
    @Override public void handleDiscontinuity() {}
    @Override public void pause() {}
    @Override public void play() {}
    @Override public void playToEndOfStream() { ended = true; }
    @Override public void reset() { flush(); }
    @Override public long getCurrentPositionUs(boolean sourceEnded) { return lastPtsUs == C.TIME_UNSET ? Long.MIN_VALUE : lastPtsUs; }
    @Override public int getFormatSupport(Format format) { return supportsFormat(format) ? 2 : 0; }
    @Override public PlaybackParameters getPlaybackParameters() { return parameters; }
    @Override public boolean getSkipSilenceEnabled() { return skipSilence; }
    @Override public boolean hasPendingData() { return false; }
    @Override public boolean isEnded() { return ended; }
    @Override public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int count) {
        lastPtsUs = presentationTimeUs;
        buffer.position(buffer.limit());
        return true;
    }
    @Override public boolean supportsFormat(Format format) { return "audio/raw".equals(format.sampleMimeType); }
    @Override public void setAudioAttributes(AudioAttributes audioAttributes) {}
    @Override public void setAudioSessionId(int audioSessionId) {}
    @Override public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {}
    @Override public void setListener(Listener listener) {}
    @Override public void setPlaybackParameters(PlaybackParameters p) { parameters = p; }
    @Override public void setSkipSilenceEnabled(boolean s) { skipSilence = s; }
    @Override public void setVolume(float volume) {}
}
