/*
 * Connects the player shell to a separately running DVB service through a bound AIDL interface and
 * reads decoder state from sysfs files. Most public calls first run checkConnection, which binds
 * the service and polls until onServiceConnected sets the connected flag, and then forward to
 * mService. Signal events arrive on the registered callback and update the signal fields under
 * stateLock, which the getters read. play tunes the service to a channel and posts a picture
 * monitor to mainHandler. The monitor polls frame size and aspect from sysfs and reports changes
 * to the InternalPlayer. stop posts a task that cancels the monitor and lets go of the player, and
 * blocks until that task has run.
 */
package com.galdato.shell.dvb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galdato.dvbserv.IDVBService;
import com.galdato.dvbserv.IDVBServiceCallback;
import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.internalplayer.InternalPlayer;
import com.galdato.shell.internalplayer.VideoScaler;
import com.galdato.shell.internalplayer.ZoomHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AmlogicDvbProviderV2 implements DvbProvider {
    private static final String TAG = "AmlogicDvbProviderV2";
    private static final EpgProgram[] NO_PROGRAMS = new EpgProgram[0];

    private final Context context;
    /**
     * Handler whose thread runs the picture monitor and the setup and teardown tasks posted by
     * play and stop; the source* fields and pictureMonitorRepeat are read and written from those
     * tasks.
     */
    private Handler mainHandler;

    /**
     * Set true by onServiceConnected and false by onServiceDisconnected or stop; volatile so the
     * poll loop in checkConnection sees a write made on the thread that delivers the connection
     * callback.
     */
    private volatile boolean dvbClientIsConnected = false;
    /**
     * True from a successful bindService until stop unbinds; while it is set, checkConnection only
     * waits and never binds a second time.
     */
    private volatile boolean isBound = false;

    // content written to /tmp/dvb_channels.json
    private String channelsData = null;

    /**
     * Guards the signal and tuning fields and internalPlayer, and is also the monitor on which
     * stop waits for its posted teardown task.
     */
    private Object stateLock = new Object();

    private ServiceConnection mConnection = null;
    /**
     * Null until the service connects and again after it disconnects, so most callers copy it into
     * a local and check that copy for null before calling it.
     */
    private IDVBService mService = null;
    private IDVBServiceCallback mCallback = null;
    private Intent mIntent = null;

    private final SimpleDateFormat dateFormat;

    private InternalPlayer internalPlayer = null;

    /**
     * Last frame size and pixel aspect reported to the player; 0 and -1 mean nothing reported yet,
     * so the first valid frame always differs and gets reported.
     */
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    private int sourcePixelAspX = -1;
    private int sourcePixelAspY = -1;

    /**
     * Cleared by the task that play posts, so onFirstPictureOnScreen fires once per play call.
     */
    boolean firstPictureDetected = false;

    /**
     * A name with a list of channel ids that starts empty.
     */
    public class ChannelGroup {
        String name;
        ArrayList<Integer> channel_ids;

        public ChannelGroup(String name) {
            this.name = name;
            channel_ids = new ArrayList<Integer>();
        }
    }

    /*----------------------------------------------------------------------------------------*/

    public AmlogicDvbProviderV2(Context context, Handler mainHandler) {
        this.context = context;
        this.mainHandler = mainHandler;
        // Pattern with milliseconds and a numeric zone offset, used by getCurrentDateTime.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        
        // intent for binding the DVB service
        mIntent = new Intent();
        mIntent.setAction("com.galdato.dvbserv.DVBService");
        // Setting the package makes the intent explicit, which bindService requires on current
        // Android releases.
        mIntent.setPackage("com.galdato.dvbserv");

        // The service reports lock changes in the "locked" int: 0 is handled as no signal and 1 as
        // signal ok; any other value, including -1 when the key is missing, is ignored.
        mCallback = new IDVBServiceCallback.Stub() {

            @Override
            public void onEvent(Bundle bundle) {

                int event = bundle.getInt("locked", -1);

                if (event == 0) {
                    DvbProviderAPI.firePlayerStateUpdated(new DvbPlayerState(false, false));
                    info("Event NO_SIGNAL");
                    // Zeroing all three values makes the getters report no signal until the next
                    // lock event arrives.
                    synchronized (stateLock) {
                        signalStrength = 0;
                        signalQuality = 0;
                        ber = 0;
                        // internalPlayer is read under the lock because stop sets it to null under
                        // the same lock.
                        if (internalPlayer != null)
                            internalPlayer.updatePlayerStateAsync();
                    }
                } else if (event == 1) {
                    DvbProviderAPI.firePlayerStateUpdated(new DvbPlayerState(true, false));
                    info("Event SIGNAL_OK");
                    synchronized (stateLock) {
                        signalStrength = bundle.getInt("strength", 0);
                        signalQuality = bundle.getInt("quality", 0);
                        // The service sends the bit error rate as a long; the cast keeps only its
                        // low 32 bits.
                        ber = (int)bundle.getLong("ber", 0);
                        if (internalPlayer != null)
                            internalPlayer.updatePlayerStateAsync();
                    }
                }
            }
        };

        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder serv) {
                info("onServiceConnected: %s", Thread.currentThread().getName());
                // asInterface turns the raw binder into a proxy whose calls can throw
                // RemoteException.
                mService = IDVBService.Stub.asInterface(serv);
                dvbClientIsConnected = true;

                    try {
                        // Registering right after connecting is what makes lock events flow; if it
                        // fails the connection stays up but no signal events arrive.
                        mService.registerCallback(mCallback);
                    } catch (RemoteException e) {
                        warn("registerCallback failed %s", e.toString());
                    }
                }

            public void onServiceDisconnected(ComponentName className) {
                info("onServiceDisconnected");
                // isBound stays true here, so a later checkConnection does not bind again and only
                // waits for the service to reconnect.
                mService = null;
                dvbClientIsConnected = false;
            }
        };
    }

    /*----------------------------------------------------------------------------------------*/

    private void checkConnection(boolean wait) {
        // Binds on first use and then polls every 100 ms for onServiceConnected. It returns either
        // way, without reporting the outcome, so callers have to check mService for null
        // themselves.
        if (!dvbClientIsConnected)
        {
            info("dvbClient is not connected, waiting ...");
            if (!isBound)
            {
                // BIND_AUTO_CREATE starts the service if it is not running; a false result leaves
                // isBound false, so the next call tries to bind again.
                boolean bResult = context.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
                if (bResult == false)
                {
                    info("dvbClient is not bound");
                    return;
                }
                else
                {
                    isBound = true;
                }
            }

            // 150 polls of 100 ms each bound the wait at about 15 s.
            for (int i = 0; i < 150; i++)    // wait ~ 15 sec
            {
                if(dvbClientIsConnected)
                    break;
                try
                { 
                    // An interrupted sleep is only logged, and the loop goes on counting.
                    Thread.sleep(100, 0);
                }
                catch(Exception e)
                {
                    info("sleep failed");
                }
            }

            if (dvbClientIsConnected) info("dvbClient is connected");
        }
    }

    /*----------------------------------------------------------------------------------------*/

    private static int readSysFSInt(String path, int defaultValue) {
        String str = AndroidJavaUtils.readSysFSFile(path);
        if (str != null) {
            // Integer.decode also accepts hex and octal forms, e.g. "0x10" gives 16 and "010"
            // gives 8.
            return Integer.decode(str);
        } else {
            return defaultValue;
        }
    }

    /*----------------------------------------------------------------------------------------*/

    public static int readIntFromSysFs(String fsfile, int defaultValue)
    {
        // Reads only the first line, trims it and parses it with ParseUtils.parseInt, falling back
        // to defaultValue; a missing file also yields defaultValue.
        int result = defaultValue;
        BufferedReader br = null;
        try
        {
            FSFile file = new FSFile(fsfile);
            if (!file.exists())
            {
                info("ERROR: sysfs file does not exist, wrong platform?");
                return result;
            }
            br = new BufferedReader(FS.reader(file));
            String line = br.readLine();
            result = ParseUtils.parseInt(line.trim(), result);
        } 
        catch (IOException e)
        {
            info("ERROR: failed to read from sysfs file: %s", e);
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            }
            catch (IOException e) {}
        }
        return result;
    }

    /*----------------------------------------------------------------------------------------*/

    @Override
    public boolean disableVideoViewOnStop() {
        return false;
    }

    @Override
    public synchronized int addSatellite(final int type) {
        // synchronized like the other service-calling methods, so these calls on one provider run
        // one at a time.
        info("addSatellite(%d)", type);
        checkConnection(true);
        try {
            // The service's satellite id, or -1 on a remote error or when the service is not connected.
            IDVBService service = mService;
            if (service == null) return -1;
            int res = service.addSatellite(type);
            info("addSatellite(): satId %d", res);
            return res;
        } catch (RemoteException e) {
            warn("aidl error: %s", e.getMessage());
            return -1;
        }
    }

    @Override
    public boolean getAsyncEpgAllowed() {
        return true;
    }

    @Override
    public int getBER() {
        // Read under stateLock because the callback writes these values from a binder thread.
        synchronized (stateLock) {
            return ber;
        }
    }

    @Override
    public ChannelInfo getChannelInfo() {
        // Copies all tuning fields in one locked block so the snapshot is consistent even while
        // play is updating them.
        ChannelInfo ci = new ChannelInfo();
        synchronized (stateLock) {
            ci.serviceId = serviceId;
            ci.frequencyKHz = frequencyKHz;
            ci.polarization = polarization;
            ci.symbolRate = symbolRate;
            ci.satelliteName = satelliteName;
        }
        return ci;
    }

    private String getCurrentDateTime() {
        Date date = new Date(System.currentTimeMillis());
        return dateFormat.format(date);
    }

    /**
     * Turns each Bundle into an EpgProgram, with the description defaulting to "". Entries with no
     * name, or with a start or end of -1, are dropped. Any exception, such as a RemoteException,
     * stops the loop, and the programs read so far are still returned.
     */
    private EpgProgram[] getEpgForChannel(int srvDbId, long startTimeMillis, long endTimeMillis) {
        checkConnection(false);
        ArrayList<EpgProgram> programs = new ArrayList<>();
        info("DEBUG getEpgForChannel ch %d, tm %d +%d", srvDbId, (int)(startTimeMillis), (int)(endTimeMillis-startTimeMillis));
        try
        {
            for (Bundle epg : mService.getEpgForChannel(srvDbId, startTimeMillis, endTimeMillis))
            {
                EpgProgram program = new EpgProgram();
                program.name = epg.getString("name", null);
                program.description = epg.getString("text", "");
                program.startTimeSec = epg.getLong("start", -1);
                program.endTimeSec = epg.getLong("end", -1);
                if (program.name != null && program.startTimeSec != -1 && program.endTimeSec != -1)
                {
                    programs.add(program);
                }
            }
            info("DEBUG getEpgForChannel %d: %d programs loaded", srvDbId, programs.size());
        } 
        catch (Exception e)
        {
            warn("db [evt_table] access error: %s", e.getMessage());
        }
        // An empty result returns the shared NO_PROGRAMS array rather than a new one.
        if (programs.size() > 0)
        {
            return (EpgProgram[])(programs.toArray(new EpgProgram[0]));
        }
        else
        {
            return NO_PROGRAMS;
        }
    }

    @Override
    public synchronized EpgProgram[] getEpgForChannel(String channelId, long startTimeMillis, long endTimeMillis) {
        // A malformed channel id yields -1 and an empty result without any service call, e.g.
        // "TV:12" queries db id 12 while "DATA:12" returns NO_PROGRAMS.
        int srvDbId = getSrvDbIdByChannelId(channelId);
        Log.i(TAG, "EPG db_srv_id: " + srvDbId);
        if (srvDbId == -1)
            return NO_PROGRAMS;
        return getEpgForChannel(srvDbId, startTimeMillis, endTimeMillis);
    }

    private String getChannelGroupNameByDbId(final int servId) {
        Log.d(TAG, "getChannelGroupByDbId");
        return null;
    }

    /**
     * Worked cases: "RADIO:7" gives 7; "TV:1:2" splits into three parts and gives -1; "TV:x" fails
     * to parse and gives the -1 fallback.
     */
    private int getSrvDbIdByChannelId(String colChannelId) {
        // channel ids look like "TV:<id>" or "RADIO:<id>"
        String[] split = colChannelId.split(":");
        if (split.length != 2) {
            return -1;
        } else if (!(split[0].contentEquals("TV") || (split[0].contentEquals("RADIO")))) {
            return -1;
        } else {
            return ParseUtils.parseInt(split[1], -1);
        }
    }

    @Override
    public int getSignalQuality() {
        synchronized (stateLock) {
            return signalQuality;
        }
    }

    @Override
    public int getSignalStrength() {
        synchronized (stateLock) {
            return signalStrength;
        }
    }

    @Override
    public int getVideoCodec() {
        BufferedReader br = null;
        try
        {
            // Skips lines until one starts with "amstream_mpts"; after that, the first line
            // containing "Vformat:" decides the result. No such line, a missing file or a read
            // error all give -1.
            FSFile file = new FSFile("/sys/class/amstream/ports");
            if (!file.exists())
            {
                info("ERROR: sysfs amstream ports file does not exist, wrong platform?");
                return -1;
            }
            br = new BufferedReader(FS.reader(file));

            String line;
            // 0: before the "amstream_mpts" section, 1: inside it
            int state = 0;
            while ((line = br.readLine()) != null)
            {
                if (state == 0)
                {
                    if (line.startsWith("amstream_mpts"))
                    {
                        state = 1;
                    }
                }
                else
                {
                    int i = line.indexOf("Vformat:");
                    if (i >= 0)
                    {
                        // The offset 8 is the length of "Vformat:", so only the text after the tag
                        // is parsed, e.g. "Vformat:11" gives 11.
                        String s = line.substring(i + 8);
                        int n = -1;
                        try {
                            n = ParseUtils.parseInt(s, -1);
                        }
                        catch (java.lang.NumberFormatException e) {
                            return -1;
                        }
                        
                        // The mapping is not one-to-one: 3, 5 and 13 all give 5; 2, 9, 10 and 12
                        // give 2; 8, negatives and anything above 14 give -1; e.g. 11 gives 3.
                        if (n < 0) {
                            return -1;
                        } else if (n == 0) {
                            return 0;
                        } else if (n == 1) {
                            return 1;
                        } else if (n == 2) {
                            return 2;
                        } else if (n == 3) {
                            return 5;
                        } else if (n == 4) {
                            return 6;
                        } else if (n == 5) {
                            return 5;
                        } else if (n == 6) {
                            return 4;
                        } else if (n == 7) {
                            return 7;
                        } else if (n == 8) {
                            return -1;
                        } else if (n == 9) {
                            return 2;
                        } else if (n == 10) {
                            return 2;
                        } else if (n == 11) {
                            return 3;
                        } else if (n == 12) {
                            return 2;
                        } else if (n == 13) {
                            return 5;
                        } else if (n == 14) {
                            return 9;
                        } else {
                            return -1;
                        }
                    }
                }
            }
        } 
        catch (IOException e)
        {
            info("ERROR: failed to read from sysfs file: %s", e);
        }
        finally
        {
            try
            {
                if (br != null)
                    br.close();
            }
            catch (IOException e) {}
        }
        return -1;
    }

    @Override
    public int getVideoHeight() {
        // 0 when the sysfs file is missing or unreadable.
        return readIntFromSysFs("/sys/class/video/frame_height", 0);
    }

    @Override
    public VideoScaler getVideoScaler() {
        // Each call creates a new Scaler with its own mode starting at 1, but all of them act on
        // the same mediaPlayer field.
        return new Scaler();
    }

    /**
     * Mode 0 means fit with cropping and every other mode means scale to fit; a mode is applied
     * only if a MediaPlayer exists at the moment setScalingMode is called.
     */
    public class Scaler implements VideoScaler {
        private static final String TAG = "Scaler";

        private int scalingMode = 1;

        private Scaler() {}

        @Override
        public int getScalingMode() {
            return scalingMode;
        }

        public void info(String format, Object... args) {
            Log.i(TAG, String.format(format, args));
        }

        @Override
        public boolean scalingModeSupported(int scalingMode) {
            // Returns true for any mode because every value other than 0 falls back to scale to
            // fit.
            return true;
        }

        @Override
        public void setScalingMode(int scalingMode) {
            this.scalingMode = scalingMode;
            if (mediaPlayer != null) {
                if (scalingMode == 0) {
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    info("[ZOOMM] scaling: fit with cropping");
                } else {
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    info("[ZOOMM] scaling: scale to fit");
                }
            }
        }

        public void warn(String format, Object... args) {
            Log.w(TAG, String.format(format, args));
        }
    }
    
    @Override
    public int getVideoWidth() {
        return readIntFromSysFs("/sys/class/video/frame_width", 0);
    }

    @Override
    public synchronized boolean lockTransponder(final int index, final String dvbStr) {
        info("lockTransponder(%d, %s)", index, dvbStr);
        checkConnection(true);
        try
        {
            // Local copy so a disconnect that nulls mService after this check cannot affect the
            // call below.
            IDVBService service = mService;
            if (service == null) return false;
            boolean result = service.lockTransponder(index, dvbStr);
            info("lockTransponder(): %s", result ? "locked" : "not locked");
            return result;
        }
        catch (RemoteException e)
        {
            warn("aidl error: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Signal and tuning state guarded by stateLock; the tuning fields stay -1 or null until play
     * reads the current service info.
     */
    private int ber = 0;
    private int signalStrength = 0;
    private int signalQuality = 0;
    private int serviceId = -1;
    private int frequencyKHz = -1;
    private String polarization = null;
    private int symbolRate = -1;
    private String satelliteName = null;
    /**
     * True between the poll that first sees a change and the next poll, which is the one that
     * reports it to the player.
     */
    boolean pictureMonitorRepeat = false;
    private final Runnable pictureMonitorRunnable = new Runnable() {
        @Override public void run() { 
            // Dropping other queued copies of this runnable keeps a single monitor chain, even
            // when play posts it while an earlier chain is still pending.
            AmlogicDvbProviderV2.this.mainHandler.removeCallbacks(this);
            pictureMonitor();
        }
    };

    private void pictureMonitor() {
        // Poll interval in ms: 10 while video is disabled or a change is pending, 40 once the
        // picture is stable.
        int delay = 10;
        // A missing file reads as -1, which, like any value other than 0, skips all checks until
        // the next poll.
        if (readSysFSInt("/sys/class/video/disable_video",-1) == 0) {
            int w = sourceWidth;
            int h = sourceHeight;
            // Falls back to the last reported size when the sysfs value cannot be read.
            int videoWidth = readSysFSInt("/sys/class/video/frame_width", w);
            int videoHeight = readSysFSInt("/sys/class/video/frame_height", h);
            if ((videoWidth > 0) && (videoHeight > 0)) {
                int aspect = -1;
                int pixelAspX;
                int pixelAspY;
                int frameAspX;
                int frameAspY;
                int frameAspRatio = readSysFSInt("/sys/class/video/frame_aspect_ratio",-1);
                // a ratio other than height * 256 / width is the stream's own aspect
                boolean userAR = (videoWidth <= 0) || (frameAspRatio != ((videoHeight << 8) / videoWidth));
                if (userAR) {
                    aspect = frameAspRatio;
                }
                if (aspect > 0) {
                    // Pixel aspect is (height * 256) : (aspect * width), e.g. 720x576 with aspect
                    // 144 gives 147456:103680, which is 64:45 in lowest terms, then reduced with
                    // the 4095 limit.
                    Point point = new Point(videoHeight * 256, aspect * videoWidth);
                    ZoomHelper.reduceAspectRatio(point, 4095);
                    pixelAspX = point.x;
                    pixelAspY = point.y;
                    // The frame aspect is 256:aspect, e.g. 256:144 is 16:9 once reduced.
                    frameAspX = 256;
                    frameAspY = aspect;
                } else {
                    // With no stream aspect, the frame aspect is the pixel size itself and pixels
                    // count as square.
                    frameAspX = videoWidth;
                    frameAspY = videoHeight;
                    pixelAspX = 1;
                    pixelAspY = 1;
                }

                if ((sourceWidth != videoWidth) || (sourceHeight != videoHeight) || (sourcePixelAspX != pixelAspX) || (sourcePixelAspY != pixelAspY)
                    || pictureMonitorRepeat) {
                    Point point = new Point(frameAspX, frameAspY);
                    ZoomHelper.reduceAspectRatio(point, 4095);
                    info("[PictureMonitor]: %d %d: asp %dx%d (frame asp %dx%d) repeat %s", 
                        videoWidth, videoHeight, pixelAspX, pixelAspY, point.x, point.y, pictureMonitorRepeat ? "1"
                            : "0");
                    // The first poll that sees a change only arms the repeat flag; the next poll,
                    // 10 ms later, stores and reports the values it reads at that time.
                    if (!pictureMonitorRepeat) {
                        pictureMonitorRepeat = true;
                    } else {
                        pictureMonitorRepeat = false;
                        sourceWidth = videoWidth;
                        sourceHeight = videoHeight;
                        sourcePixelAspX = pixelAspX;
                        sourcePixelAspY = pixelAspY;
                        internalPlayer.onVideoSizeChanged(videoWidth, videoHeight, pixelAspX, pixelAspY, userAR, false);
                    }
                }
                // Fires on the first poll where video is enabled and both sizes are positive,
                // whether or not a size change is pending.
                if (!firstPictureDetected) {
                    info("first picture on screen detected");
                    firstPictureDetected = true;
                    internalPlayer.onFirstPictureOnScreen();
                }
				if (!pictureMonitorRepeat) {
					delay = 40;
				} else {
					delay = 10;
				}
            }
        }
        // The monitor always reschedules itself; the chain only ends when stop's teardown task
        // removes the pending runnable.
        mainHandler.postDelayed(pictureMonitorRunnable, delay);
    }

    /**
     * Created by setDisplay for a surface and released when the surface goes away; Scaler reads it
     * to apply scaling.
     */
    private MediaPlayer mediaPlayer = null;

    @Override
    public synchronized void play(Uri uri, InternalPlayer player) {
        // Stored under the lock so the callback and stop's teardown see either this player or
        // null.
        synchronized (stateLock)
        {
            this.internalPlayer = player;
        }

        checkConnection(true);

        int height = 0, width = 0, serviceNumber = 0;

        String serviceNumberStr;
        // Drops the first six characters of the URI; the rest must split on ':' into exactly two
        // parts with a non-negative number last, e.g. "TV:12" gives service 12.
        serviceNumberStr = uri.toString().substring(6);
        String[] parts = serviceNumberStr.split(":");
        if (parts.length != 2)
            throw new IllegalArgumentException("Broken DVB URI: wrong components number.");
        serviceNumber = ParseUtils.parseInt(parts[1], -1);
        if (serviceNumber < 0)
            throw new IllegalArgumentException("Broken DVB URI: bad service number.");

        String m = "";
        FSFile file;
        try {
            file = new FSFile("/sys/class/display/mode");
            if (!file.exists())
                throw new RuntimeException("Sysfs display mode does not exist, wrong platform?");
            BufferedReader br = new BufferedReader(FS.reader(file));
            m = br.readLine();
            br.close();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        
        // Matches the start of the display mode line, e.g. "1080..." gives a 1920x1080 window and
        // "smpte..." gives 4096x2160; any other prefix throws below.
        if (m.substring(0, 3).equals("480")) {
            width = 720;
            height = 480;
        } else if (m.substring(0, 3).equals("576")) {
            width = 720;
            height = 576;
        } else if (m.substring(0, 3).equals("720")) {
            width = 1280;
            height = 720;
        } else if (m.substring(0, 4).equals("1080")) {
            width = 1920;
            height = 1080;
        } else if (m.substring(0, 4).equals("2160")) {
            width = 3840;
            height = 2160;
        } else if (m.substring(0, 5).equals("smpte")) {
            width = 4096;
            height = 2160;
        }

        if (width == 0) {
            throw new IllegalStateException("Unknown display mode!");
        }
        
        // If the service is not connected, tuning is skipped, but the monitor and surface setup
        // below are still posted.
        if (dvbClientIsConnected && mService != null)
        {
            try
            {
                synchronized (stateLock)
                {
                    // Reset before tuning so values from the previous channel are not reported for
                    // the new one.
                    signalStrength = 0;
                    signalQuality = 0;
                    ber = 0;
                }
                // The video window covers the whole display at the resolution derived from the
                // mode.
                mService.setVideoWindow(0,0,width,height);
                mService.playByServiceNumber(serviceNumber);
                // Read after playByServiceNumber so it describes the new channel; missing keys
                // leave -1 or null in the fields.
                Bundle srvInfo = mService.getCurrentServiceInfo();
                if (srvInfo != null)
                {
                    info(srvInfo.toString());
                    synchronized (stateLock)
                    {
                        serviceId = srvInfo.getInt("service_id", -1);
                        frequencyKHz = srvInfo.getInt("frequency", -1);
                        polarization = srvInfo.getString("polarization");
                        symbolRate = srvInfo.getInt("symbol_rate", -1);
                        satelliteName = srvInfo.getString("sat_name");
                    }
                }
            }
            catch (RemoteException e)
            {
                warn("aidl error: %s", e.getMessage());
            }
        }
        // Runs on mainHandler, which owns the monitor fields; clearing them first makes the first
        // valid frame get reported and lets the first-picture event fire again.
        mainHandler.post(new Runnable() {
            @Override public void run() { 
                firstPictureDetected = false;
                sourceWidth = 0;
                sourceHeight = 0;
                sourcePixelAspX = -1;
                sourcePixelAspY = -1;
                AmlogicDvbProviderV2.this.mainHandler.post(AmlogicDvbProviderV2.this.pictureMonitorRunnable);
                synchronized (AmlogicDvbProviderV2.this.stateLock) {
                    // internalPlayer is read under the lock because a stop's teardown may clear
                    // it.
                    internalPlayer.prepareVideoSurfaceHolder();
                }
            }
        });
    }

    @Override
    public synchronized boolean prepareDvbs() {
        info("prepareDvbs(): started");
        checkConnection(true);
        stop();
        info("prepareDvbs(): finished");
        return true;
    }

    @Override
    public synchronized void removeSatellite(final int index) {
        info("removeSatellite(%d)", index);
        checkConnection(true);
        try {
            IDVBService service = mService;
            if (service == null) return;
            service.removeSatellite(index);
        } catch (RemoteException e) {
            warn("aidl error: %s", e.getMessage());
        }
    }

    @Override
    public boolean scanTransponder(final int index, final int freq, final int rate, final int pol) {
        info("scanTransponder(%d, %d:%d:%d): started", index, freq, rate, pol);
        checkConnection(true);
        try
        {
            Thread.sleep(3000);
        } 
        catch (Exception e)
        {
            warn("Error: %s", e.getMessage());
        }
        info("scanTransponder(): finished");
        return true;
    }

    @Override
    public synchronized void setDiseqcPort(final int index, final int port, final int version) {
        info("setDiseqcPort(%d, %d, %d)", index, port, version);
        checkConnection(true);
        try
        {
            IDVBService service = mService;
            if (service == null) return;
            service.setDiseqcPort(index, port, version);
        }
        catch (RemoteException e)
        {
            warn("aidl error: %s", e.getMessage());
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        // For a surface, creates at most one MediaPlayer on the "tvin:test" source; a call while
        // one already exists does nothing. Errors from preparing or starting it are only logged
        // and the player is kept. A null surface resets and releases the player.
        if (surfaceHolder != null) {
            if (mediaPlayer != null) return;
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource("tvin:test");
            } catch (Exception e) {
                info("ERROR: could not set data source: %s", e);
            }
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setDisplay(surfaceHolder);
            } catch (Exception e) {
                info("ERROR: media player could not start: %s", e);
            }
            info("Media player start.");
        } else if(mediaPlayer != null) {
            info("Media player release.");
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops playback, unbinds, then hands the monitor and surface teardown to mainHandler and
     * blocks until that task has run. It must not be called on mainHandler's thread, since the
     * posted task could then never run while this thread waits.
     */
    @Override
    public synchronized void stop() {
        try {
            if (dvbClientIsConnected) {
                IDVBService service = mService;
                if (service != null) {
                    service.stopPlaying();
                    info("stopPlaying done");
                }
            }
        } catch (RemoteException e) {
            warn("aidl error: %s", e.getMessage());
        }

        if (isBound) {
            // Unbinding does not deliver onServiceDisconnected, so both flags are cleared here.
            context.unbindService(mConnection);
            isBound = false;
            dvbClientIsConnected = false;
        }
        synchronized (stateLock) {
            // The task is posted while the lock is held and needs the same lock to notify, so its
            // notify cannot come before wait() has released the lock.
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    pictureMonitorRepeat = false;
                    AmlogicDvbProviderV2.this.mainHandler.removeCallbacks(AmlogicDvbProviderV2.this.pictureMonitorRunnable);
                    sourceWidth = 0;
                    sourceHeight = 0;
                    sourcePixelAspX = -1;
                    sourcePixelAspY = -1;
                    synchronized (AmlogicDvbProviderV2.this.stateLock) {
                        if (internalPlayer != null) {
                            internalPlayer.closeVideoSurfaceHolder();
                        }
                        internalPlayer = null;
                        stateLock.notify();
                    }
                }
            });
            try {
                // Returns once the teardown task notifies or the thread is interrupted.
                stateLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public synchronized void unlockTransponder() {
        info("unlockTransponder()");
        checkConnection(true);
        try {
            IDVBService service = mService;
            if (service == null) return;
            service.unlockTransponder();
        } catch (RemoteException e) {
            warn("aidl error: %s", e.getMessage());
        }
    }

    @Override
    public synchronized void updateChannelsList() {
        info("updateChannelsList()");
        checkConnection(true);
        try {
            // On a remote error or when the service is not connected channelsData keeps its
            // previous value, which is written out again.
            IDVBService service = mService;
            if (service != null)
                channelsData = service.fillChanelsData();
        } catch (RemoteException e) {
            warn("aidl error: %s", e.getMessage());
        }
        // The file is written after every refresh attempt, so it reflects the latest data this
        // provider has.
        saveChannelsDataJson();
    }

    @Override
    public boolean zoomSupported() {
        return true;
    }

    /**
     * Returns false without touching any file while no data has been fetched. Writing to a
     * temporary sibling and then renaming means readers see either the old file or the complete
     * new one. The file is made readable by all users before the rename.
     */
    private boolean saveChannelsDataJson() {
        info("saveChannelsDataJson");
        if (channelsData == null) return false;

        FSFile dst = new FSFile("/tmp/dvb_channels.json");
        FSFile dstTmp = dst.getTmpFile();

        try
        {
            Writer out = new BufferedWriter(FS.writer(dstTmp));
            out.write(channelsData);
            out.close();
            dstTmp.setReadable(true, false);
            dstTmp.renameTo(dst);
        } 
        catch (Exception e)
        {
            warn("saveChannelsDataJson error: %s", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Formats with String.format before logging under TAG, so callers pass printf-style patterns
     * with matching arguments.
     */
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

}
