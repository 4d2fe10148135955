/*
 * Drives a display through sysfs attribute files, sending text commands to the write attribute and
 * levels to the led_light attribute, both through sendCommand. It starts its own update loop from
 * onCreate and implements only clock and position output, treating every icon request as a no-op.
 */
package com.galdato.shell.bg;

import android.os.Handler;

import com.galdato.shell.Logger;

public class VfdFd650Service extends VfdBaseService {
    private static String TAG = "galdato.bg.VfdFd650Service";

    public static final String SYSFS_CONTROL_PATH = "/sys/devices/platform/fd650_dev/leds/fd650_dev/write";
    private static final String SYSFS_BRIGHTNESS_CONTROL_PATH = "/sys/devices/platform/fd650_dev/leds/fd650_dev/led_light";

    /**
     * Colon phase for the blinking clock; hideAll resets it, so the next time drawn starts without
     * a colon.
     */
    private boolean tick_colon = false;
    
    public VfdFd650Service(ApkInstallerService parent) {
        super(parent, "VfdFd650Service", TAG);
    }

    @Override
    public void disableAll() {
        // Dims to level 1, which is written as 2, before clearing the text.
        setBrightness(1);
        hideAll();
    }

    @Override
    public void hideAll() {
        sendCommand(SYSFS_CONTROL_PATH, "r0");
        tick_colon = false;
    }

    @Override
    public void onCreate(Service parent, Logger logger, Handler handler) {
        super.onCreate(parent, logger, handler);
        logger.info("%s starting", getName());
        start();
    }
    
    @Override
    public void setBrightness(final int brightness) {
        // The file receives the level plus one, so a stored brightness of 0 is written as "1".
        sendCommand(SYSFS_BRIGHTNESS_CONTROL_PATH, String.format("%d", brightness + 1));
    }
    
    @Override
    public void showIconsNetworkStatus(int status) {
        // nop
    }
    
    @Override
    public void showIconsResolutionStatus(int status) {
        // nop
    }
    
    @Override
    public void showIconsHddStatus(int status) {
        // nop
    }
    
    @Override
    public void showIconsInputStatus(int status) {
        // nop
    }

    @Override
    public void showIconsAudioFormatStatus(int status) {
        // nop
    }

    @Override
    public void showIconsAudioHiFiStatus(int status) {
        // nop
    }

    @Override
    public void showIconsAudioSpdifStatus(int status) {
        // nop
    }

    @Override
    public void showIconsAudioSourceStatus(int status) {
        // nop
    }

    @Override
    public void showPosition(final int value) {
        // Converts milliseconds to hours and minutes, each kept to two digits by % 100. For
        // example, 5025000 ms is 5025 s, which gives 1 h and 23 min, drawn as 01:23; seconds are
        // dropped.
        final int total_seconds = value / 1000;
        long hr = (total_seconds / 3600) % 100;
        long min = ((total_seconds % 3600) / 60) % 100;

        showTime((int)hr, (int)min);
    }

    @Override
    public void showTime(int hour, int min) {
        
        // blink the colon on every update
        final String col = tick_colon ? ":" : " ";
        tick_colon = !tick_colon;
        sendCommand(SYSFS_CONTROL_PATH, String.format("t[%02d%s%02d]", hour, col, min));
    }

    // seconds are not shown
    @Override    
    public void showTime(int hour, int min, int sec) {
        // Shares the colon toggle with the two-argument form, so the blink is identical in both
        // clock styles.
        showTime(hour, min);
    }
}
