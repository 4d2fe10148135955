/*
 * Declares what the shell needs from a DVB back end: playback on a surface, signal and video
 * queries, satellite and DiSEqC setup, transponder locking, scanning and EPG lookup.
 * DvbProviderFactory picks one implementation per process. DvbProviderAPI,
 * DvbsAutoConfigurationManager and DvbsFixedTuningService all reach it through the factory.
 */
package com.galdato.shell.dvb;

import android.net.Uri;
import android.view.SurfaceHolder;

import com.galdato.shell.internalplayer.InternalPlayer;
import com.galdato.shell.internalplayer.VideoScaler;

public interface DvbProvider {

    static final String JSON_FILENAME = "/tmp/dvb_channels.json";

    void setDisplay(SurfaceHolder surfaceHolder);

    void play(Uri uri, InternalPlayer ip);

    void stop();

    int getVideoCodec();

    int getVideoWidth();

    int getVideoHeight();

    int getSignalStrength();

    int getSignalQuality();

    int getBER();

    /**
     * Fields start at -1 or null, meaning not known; a provider may also return null for the whole
     * object, as DummyDvbProvider does.
     */
    class ChannelInfo {
        public int serviceId = -1;
        public int frequencyKHz = -1;
        public String polarization = null;
        public int symbolRate = -1;
        public String satelliteName = null;
    }

    ChannelInfo getChannelInfo();

    boolean zoomSupported();

    void updateChannelsList();

    boolean disableVideoViewOnStop();

    VideoScaler getVideoScaler();

    // Add satellite dish at specified orbital position.
    //   Returns int satellite id.
    int addSatellite(int orbitalPosition);

    void removeSatellite(int satelliteId);

    void setDiseqcPort(int satelliteId, int diseqcVersion, int diseqcPort);

    /**
     * Returns whether a lock was obtained; callers in this package follow it with
     * unlockTransponder when they are done.
     */
    boolean lockTransponder(int satelliteId, String transponderUrl);

    void unlockTransponder();

    EpgProgram[] getEpgForChannel(String channelId, long fromTimeSec, long untilTimeSec);

    // query if we allow async EPG fetch in this provider
    boolean getAsyncEpgAllowed();

    // Return true if DVB-S tuning will be available.
    boolean prepareDvbs();

    boolean scanTransponder(int frequencyMHz, int polarization, int symbolRate, int modulationFEC);
}
