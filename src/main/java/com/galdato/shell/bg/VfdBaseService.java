/*
 * Drives a front-panel display from a Handler loop that reschedules itself. start posts a
 * Runnable. On the first tick where the property store reports ready, that Runnable builds a
 * VfdHelper and calls onInit. On every later tick it asks the helper for a fresh VfdState and
 * passes only the changed parts to abstract output methods that subclasses implement. onCreate
 * must run before start, since it stores the Handler, Service and Logger and fetches the
 * PowerManager and DisplayManager that each update passes on. Each tick reschedules for the next
 * half-second boundary of the wall clock, and onDestroy removes the pending callback.
 */
package com.galdato.shell.bg;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.galdato.shell.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public abstract class VfdBaseService extends BaseService {

    private PowerManager mPowerManager = null;
    private DisplayManager mDisplayManager = null;

    /**
     * Starts at 1000, so ticks before the helper exists poll once a second; update rewrites it on
     * every call.
     */
    private long mFipUpdateNext = 1000;
    
    private boolean tick_colon = false;
    
    String TAG;

    private VfdHelper vfdHelper = null;
    
    public VfdBaseService(ApkInstallerService parent, String name, String TAG) {
        super(name);
        this.TAG = TAG;
    }
    
    /**
     * Returns the hour as the user reads it: 0-23 under the 24-hour setting, otherwise 1-12 with
     * Calendar.HOUR's 0 shown as 12, so 00:30 gives 12 and 13:05 gives 1. It reads the setting
     * through this.service, so onCreate must have run.
     */
    private int getHour(Calendar cal) {
        final boolean is24 = DateFormat.is24HourFormat(this.service);
        final int hour = cal.get(is24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        return (!is24 && hour == 0) ? 12 : hour;
    }

    private int getMinute(Calendar cal) {
        return cal.get(Calendar.MINUTE);
    }

    private int getSecond(Calendar cal) {
        return cal.get(Calendar.SECOND);
    }
    
    private void init() {
        onInit();
    }

    /**
     * One tick of the loop: it sets the next delay and returns early when properties aren't ready,
     * when the helper declines to update, or when the display is disabled. Otherwise it writes the
     * clock or position and each icon whose change bit is set.
     */
    private void update() {
        Calendar cal = Calendar.getInstance();

        // schedule the next update at the next half-second boundary
        final int ms = cal.get(Calendar.MILLISECOND);
        // At 230 ms past the second the delay is 270 ms, and at 730 ms it is also 270 ms, so ticks
        // land near .0 and .5 s and a toggled colon flips twice a second.
        mFipUpdateNext = (ms >= 500 ? 1000 : 500) - ms;

        // if galdato isn't ready - just clear vfd (if galdato.vfd.do_nothing = false)
        if (!DuneProperties.isReady()) {
            // The display is cleared only when the do-nothing switch is off; with it on, the
            // display is left untouched.
            if (!VfdHelper.isDoNothingEnabled()) {
                hideAll();
            }
            return;
        }

        // get updated state
        if (!vfdHelper.update(mPowerManager, mDisplayManager)) {
            // The helper returns false only when its do-nothing switch is set, so nothing is
            // written this tick.
            return;
        }
        
        final VfdState state = vfdHelper.getState();

        // vfd brightness/enable state
        final int changes = state.getChanges();
        // Brightness is written only when the state holds a level other than -1 and change bit
        // 0x10 or bit 1 is set, so an unchanged level isn't rewritten every half second.
        if (state.getBrightness() != -1 && ((changes & 0x10) != 0 || (changes & 1) != 0)) {
            setBrightness(state.getBrightness());
        }

        // vfd text data
        if (!state.getEnable()) {
            // While disabled, the display is cleared only on a tick with bit 1 of the change mask
            // set, not on every tick.
            if ((changes & 1) != 0) {
                disableAll();
            }
            return;
        }

        // The clock is redrawn on every enabled tick, while the position is redrawn only when
        // change bit 8 is set; with neither selected, the text is left as it is.
        if (state.getShowClock()) {
            if (state.getShowClockSS()) {
                showTime(getHour(cal), getMinute(cal), getSecond(cal));
            } else {
                showTime(getHour(cal), getMinute(cal));
            }
        } else {
            if (state.getShowPosition() && (changes & 8) != 0) {
                showPosition(state.getPosition());
            }
        }

        // vfd icons
        final VfdIconsState icons = state.getIconsState();
        // Each icon method runs only when its own bit of the icon mask is set: 1 network, 2
        // resolution, 4 storage, 8 input, 0x10 audio format, 0x20 HiFi, 0x40 S/PDIF, 0x80 audio
        // source.
        final int icons_changes = icons.getChanges();

        if ((icons_changes & 1) != 0) {
            showIconsNetworkStatus(icons.getNetworkStatus());
        }

        if ((icons_changes & 2) != 0) {
            showIconsResolutionStatus(icons.getResolutionStatus());
        }

        if ((icons_changes & 4) != 0) {
            showIconsHddStatus(icons.getHddStatus());
        }

        if ((icons_changes & 8) != 0) {
            showIconsInputStatus(icons.getInputStatus());
        }

        if ((icons_changes & 0x10) != 0) {
            showIconsAudioFormatStatus(icons.getAudioFormatStatus());
        }

        if ((icons_changes & 0x20) != 0) {
            showIconsAudioHiFiStatus(icons.getAudioHiFiStatus());
        }

        if ((icons_changes & 0x40) != 0) {
            showIconsAudioSpdifStatus(icons.getAudioSpdifStatus());
        }

        if ((icons_changes & 0x80) != 0) {
            showIconsAudioSourceStatus(icons.getAudioSourceStatus());
        }
    }

    /**
     * The default disable only clears the display; subclasses may add steps before clearing.
     */
    public void disableAll() {
        hideAll();
    }

    public abstract void hideAll();

    /**
     * Formats with String.format, so a format string whose arguments don't match throws instead of
     * logging.
     */
    public void info(final String format, final Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    protected Handler handler;
    protected Service service;
    protected Logger logger;
    
    /**
     * Must run before start, because mRun, getHour and onDestroy read the fields stored here.
     */
    @Override
    public void onCreate(Service service, Logger logger, Handler handler) {
        this.service = service;
        this.logger = logger;
        this.handler = handler;
        info("onCreate");

        mPowerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        mDisplayManager = (DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override 
    public void onDestroy(Service service) {
        info("onDestroy");
        // Removes pending posts of mRun, which stops the loop from rescheduling.
        handler.removeCallbacks(mRun);
    }
    
    public void onInit() {}

    public abstract void setBrightness(final int brightness);

    /**
     * Writes cmd's bytes to the file at path, such as a sysfs attribute. It returns true only when
     * the file exists and both the write and the flush succeed. Errors are logged instead of
     * thrown, and the stream is closed in every case, with close failures ignored.
     */
    public final boolean sendCommand(final String path, final String cmd) {
        final File f = new File(path);

        if (!f.exists()) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(cmd.getBytes());
            fos.flush();

            return true;

        } catch (final Exception e) {
            info("error writing control: %s", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException e) { }
            }
        }

        return false;
    }
    
    public abstract void showIconsNetworkStatus(int status);
    public abstract void showIconsResolutionStatus(int status);
    public abstract void showIconsHddStatus(int status);
    public abstract void showIconsInputStatus(int status);
    public abstract void showIconsAudioFormatStatus(int status);
    public abstract void showIconsAudioHiFiStatus(int status);
    public abstract void showIconsAudioSpdifStatus(int status);
    public abstract void showIconsAudioSourceStatus(int status);
    public abstract void showPosition(int value);
    public abstract void showTime(int hour, int min);
    public abstract void showTime(int hour, int min, int sec);

    
    /**
     * Every Throwable from doRun is caught, so a failing tick doesn't stop the loop; the repost
     * after it always runs.
     */
    private Runnable mRun = new Runnable() {
        public void run() {
            try {
                doRun();
            } catch (Throwable e) {
                Log.e(TAG, "unexpected error", e);
            }
            handler.postDelayed(mRun, mFipUpdateNext);
        }
        // Creates the helper lazily on the first tick where properties are ready and calls init
        // then; update first runs on the following tick, about a second later.
        public void doRun() {
            if (vfdHelper == null) {
                if (DuneProperties.isReady()) {
                    vfdHelper = new VfdHelper(0);
                    init();
                }
            }
            else {
                update();
            }
        }
    };
    
    /**
     * Posts the first tick immediately; handler and logger must already be set by onCreate.
     */
    public void start() {
        logger.info("%s started", getName());
        handler.post(mRun);
    }
}
