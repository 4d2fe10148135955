// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AudioSink. Only the members the app calls.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;

import java.nio.ByteBuffer;

public interface AudioSink {
    interface Listener {}

    final class ConfigurationException extends Exception {
        public ConfigurationException(String message) { super(message); }
    }

    void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException;
    void disableTunneling();
    void enableTunnelingV21();
    void experimentalFlushWithoutAudioTrackRelease();
    void flush();
    void handleDiscontinuity();
    void pause();
    void play();
    void playToEndOfStream();
    void reset();
    long getCurrentPositionUs(boolean sourceEnded);
    int getFormatSupport(Format format);
    PlaybackParameters getPlaybackParameters();
    boolean getSkipSilenceEnabled();
    boolean hasPendingData();
    boolean isEnded();
    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount);
    boolean supportsFormat(Format format);
    void setAudioAttributes(AudioAttributes audioAttributes);
    void setAudioSessionId(int audioSessionId);
    void setAuxEffectInfo(AuxEffectInfo auxEffectInfo);
    void setListener(Listener listener);
    void setPlaybackParameters(PlaybackParameters playbackParameters);
    void setSkipSilenceEnabled(boolean skipSilenceEnabled);
    void setVolume(float volume);
}
