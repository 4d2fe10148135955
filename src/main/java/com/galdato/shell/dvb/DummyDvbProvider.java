/*
 * Stands in as the DvbProvider when no DVB service is available: every call does nothing and
 * returns a fixed value. Numeric queries and addSatellite return -1, the same value ChannelInfo
 * uses for unset fields. Object queries return null, except getEpgForChannel, which returns an
 * empty array. Traced through DvbsAutoConfigurationManager, each satellite gets id -1, every lock
 * attempt fails, and every entry is saved with available false.
 */
package com.galdato.shell.dvb;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galdato.shell.internalplayer.InternalPlayer;
import com.galdato.shell.internalplayer.VideoScaler;

/**
 * DvbProvider with empty implementation.
 */
public class DummyDvbProvider implements DvbProvider {

    private static final String TAG = "DummyDvbProvider";

    private static void info(String s, Object... objects) {
        Log.i(TAG, String.format(s, objects));
    }

    /**
     * The context is not stored; the constructor only matches the one-argument form the factory
     * calls.
     */
    public DummyDvbProvider(Context context) {}

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {}

    @Override
    public void play(Uri uri, InternalPlayer ip) {}

    @Override
    public void stop() {}

    @Override
    public int getVideoCodec() {
        return -1;
    }

    @Override
    public int getVideoWidth() {
        return -1;
    }

    @Override
    public int getVideoHeight() {
        return -1;
    }

    @Override
    public int getSignalStrength() {
        return -1;
    }

    @Override
    public int getSignalQuality() {
        return -1;
    }

    @Override
    public int getBER() {
        return -1;
    }

    @Override
    public ChannelInfo getChannelInfo() {
        return null;
    }

    @Override
    public boolean zoomSupported() {
        return false;
    }

    @Override
    public void updateChannelsList() {}

    @Override
    public boolean disableVideoViewOnStop() {
        return true;
    }

    @Override
    public VideoScaler getVideoScaler() {
        return null;
    }

    @Override
    public int addSatellite(int orbitalPosition) {
        return -1;
    }

    @Override
    public void removeSatellite(int satelliteId) {}

    @Override
    public void setDiseqcPort(int satelliteId, int diseqcVersion, int diseqcPort) {}

    @Override
    public boolean lockTransponder(int satelliteId, String transponderUrl) {
        return false;
    }

    @Override
    public void unlockTransponder() {}

    /**
     * Returns an empty array rather than null, so callers can iterate over the result without a
     * null check.
     */
    @Override
    public EpgProgram[] getEpgForChannel(String channelId, long fromTimeSec, long untilTimeSec) {
        return new EpgProgram[0];
    }

    @Override
    public boolean getAsyncEpgAllowed() {
        return false;
    }

    /**
     * Reports true, so DvbProviderAPI.prepareDvbs returns 1. Yet scanTransponder below always
     * returns false, which that wrapper turns into -1.
     */
    @Override
    public boolean prepareDvbs() {
        return true;
    }

    @Override
    public boolean scanTransponder(int frequencyMHz, int polarization, int symbolRate, int modulationFEC) {
        return false;
    }
}
