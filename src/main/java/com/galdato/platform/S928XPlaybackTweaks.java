/*
 * Drives the front/back mode parameters of two kernel video decoder modules by writing "0" or "1"
 * into their sysfs files. At creation, two system properties decide which of the two files may
 * ever be written. The fields fbModeH265 and fbModeAv1 hold the values wanted for the current
 * state. Lifecycle callbacks either recompute those fields and then push them to the files, or
 * push fixed values without touching the fields. The fields are recomputed from the largest video
 * stream before playback, and reset to enabled at first start and after playback. Field updates
 * are synchronized; file writes are not.
 */
package com.galdato.platform;

import android.util.Log;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.MediaInfoService;
import com.galdato.shell.MediaInfoServiceUtils;

class S928XPlaybackTweaks implements PlaybackTweaks {
    private static final String TAG = "galdato.PlaybackTweaks";

    private static final String AV1_FRONT_BACK_MODE_PATH = "/sys/module/amvdec_av1_fb_v4l/parameters/front_back_mode";
    private static final String H265_FRONT_BACK_MODE_PATH = "/sys/module/amvdec_h265_fb_v4l/parameters/front_back_mode";
    private static final String H265_FRONT_BACK_MODE_CONTROL_ENABLED_PROP_NAME = "persist.galdato.playback.h265.fbmc";
    private static final String AV1_FRONT_BACK_MODE_CONTROL_ENABLED_PROP_NAME = "persist.galdato.playback.av1.fbmc";

    private static final String FBMODE_DISABLE = "0";
    private static final String FBMODE_ENABLE = "1";

    private String fbModeH265 = FBMODE_ENABLE;
    private String fbModeAv1 = FBMODE_ENABLE;
    /**
     * Set once from the properties; when false, that codec's sysfs file is never written, although
     * its field is still kept up to date.
     */
    private boolean fbModeControlH265Enabled;
    private boolean fbModeControlAv1Enabled;

    /**
     * Returns null when neither property enables control, so callers must handle having no tweaks
     * object at all.
     */
    public static S928XPlaybackTweaks createIfNeeded() {
        final boolean fbmH265 = getBooleanProp(H265_FRONT_BACK_MODE_CONTROL_ENABLED_PROP_NAME);
        final boolean fbmAv1 = getBooleanProp(AV1_FRONT_BACK_MODE_CONTROL_ENABLED_PROP_NAME);

        return fbmH265 || fbmAv1 ? new S928XPlaybackTweaks(fbmH265, fbmAv1) : null;
    }

    private S928XPlaybackTweaks(final boolean fbModeControlH265Enabled, final boolean fbModeControlAv1Enabled) {
        this.fbModeControlH265Enabled = fbModeControlH265Enabled;
        this.fbModeControlAv1Enabled = fbModeControlAv1Enabled;
    }

    /**
     * Only the exact strings "false" and "0" turn a property off; any other value counts as on.
     */
    private static boolean getBooleanProp(final String propName) {
        final String value = AndroidJavaUtils.getProp(propName);
        return !"false".equals(value) && !"0".equals(value);
    }

    private static void info(final String format, final Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * A null stream disables both modes. Up to 4096x2160 inclusive, the codec value picks the
     * modes. For example, 3840x2160 with codec 10 gives h265 "1" and av1 "0", codec 3 the reverse,
     * codec -1 both "0", and any other codec both "1". A stream over either limit, such as
     * 7680x4320, gets both "1".
     */
    private synchronized void setFbMode(final MediaInfoService.VideoInfo videoInfo) {
        if (videoInfo == null) {
            fbModeH265 = FBMODE_DISABLE;
            fbModeAv1 = FBMODE_DISABLE;
            return;
        }

        int h = videoInfo.height, w = videoInfo.width;
        if (h <= 2160 && w <= 4096) {
            // Per-codec front/back mode selection for streams up to 4096x2160.
            switch(videoInfo.codec) {
                case 10:
                    fbModeH265 = FBMODE_ENABLE;
                    fbModeAv1 = FBMODE_DISABLE;
                    break;
                case 3:
                    fbModeH265 = FBMODE_DISABLE;
                    fbModeAv1 = FBMODE_ENABLE;
                    break;
                case -1:
                    fbModeH265 = FBMODE_DISABLE;
                    fbModeAv1 = FBMODE_DISABLE;
                    break;
                default:
                    fbModeH265 = FBMODE_ENABLE;
                    fbModeAv1 = FBMODE_ENABLE;
            }
        } else {
            fbModeH265 = FBMODE_ENABLE;
            fbModeAv1 = FBMODE_ENABLE;
        }
    }

    private synchronized void setFbMode(final String modeH265, final String modeAv1) {
        fbModeH265 = modeH265;
        fbModeAv1 = modeAv1;
    }

    private void updateFbMode() {
        updateFbMode(fbModeH265, fbModeAv1);
    }

    /**
     * Each file is written only when its codec's control property was on and the value passed for
     * it is not null.
     */
    private void updateFbMode(final String modeH265, final String modeAv1) {
        if (fbModeControlH265Enabled && modeH265 != null) {
            FS.writeTextFile(new FSFile(H265_FRONT_BACK_MODE_PATH), modeH265, true);
        }

        if (fbModeControlAv1Enabled && modeAv1 != null) {
            FS.writeTextFile(new FSFile(AV1_FRONT_BACK_MODE_PATH), modeAv1, true);
        }
    }

    /**
     * Resets both fields to enabled before the first write, so a fresh start never reuses modes
     * left from a previous stream.
     */
    @Override
    public void firstInit() {
        fbModeH265 = FBMODE_ENABLE;
        fbModeAv1 = FBMODE_ENABLE;
        updateFbMode();
    }

    @Override
    public void onMainActivityStart() {
        updateFbMode();
    }

    /**
     * Writes enabled to the files without changing the stored fields, so the next
     * onMainActivityStart writes back the modes chosen for the current stream.
     */
    @Override
    public void onMainActivityStop() {
        updateFbMode(FBMODE_ENABLE, FBMODE_ENABLE);
    }

    /**
     * Resets the fields first so that later onMainActivityStart calls also write enabled until the
     * next prepareForPlayback.
     */
    @Override
    public void playbackFinished() {
        setFbMode(FBMODE_ENABLE, FBMODE_ENABLE); // Enable FBMODE when playback is stopped.
        updateFbMode();
    }

    @Override
    public void prepareForPlayback(final int videoStream, final MediaInfoService.MediaInfo mediaInfo) {
        info("prepareForPlayback+");
        // Bases both modes on one stream picked from the media info; a null result takes the
        // disable-both path of setFbMode.
        setFbMode(MediaInfoServiceUtils.getLargestVideoFromMediaInfo(mediaInfo,
                2));
        updateFbMode();
        info("prepareForPlayback-");
    }
}
