/*
 * Chooses an output video mode for playing some content, or a fallback mode for a target mode,
 * from a collection of available modes. selectVideoModeForPlayback filters the modes (interlaced
 * ones, those above the starting resolution group, and 23/24 fps ones when only 50/60 Hz is
 * wanted) and builds a zero-terminated list of candidate frame rates. It then calls the
 * selectVideoMode overloads: first by content resolution when auto resolution is on, then by the
 * starting mode's resolution group. Each overload returns the first mode in collection order that
 * meets its current criteria, relaxes them step by step, and returns null when nothing fits.
 */
package com.galdato.shell.afr;

import android.util.Log;

import com.galdato.platform.VideoContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class AfrUtils {

    private static void info(String TAG, String format, Object ...args) {
        Log.i(TAG, String.format(format, args));
    }

    public static boolean isBestModeForPlayback(String TAG, AfrAutoFrameRateConfig val, VideoContent cnt, VideoMode vm) {
        return false;
    }

    /**
     * Keeps only modes whose scanMode flag is true and logs each dropped mode with a running
     * index; the result is a new list, and the input collection is not modified.
     */
    public static Collection<VideoMode> removeInterlacedModes(String TAG, Collection<VideoMode> vm) {
        String info_prefix = "FilteredMode";
        List<VideoMode> filteredVideoModes = new ArrayList<VideoMode>(vm.size());

        int i = 0;
        for (VideoMode m : vm) {
            if (m.scanMode)
                filteredVideoModes.add(m);
            else
                info(TAG, "%s[%d]: %s", info_prefix, i++, m.toString());
        }
        return filteredVideoModes;
    }


 
    /**
     * Three passes over vm, each returning the first mode in the starting mode's resolution group
     * at this fps: first with the requested scan mode (2 means scanMode false, any other nonzero
     * value true), skipped when scanMode is 0; then with the starting mode's scan mode; then with
     * any scan mode.
     */
    public static VideoMode selectVideoMode(Collection<VideoMode> vm, VideoMode today, int scanMode, int fps) {
        if (scanMode != 0) {
            for (VideoMode t : vm) {
                if (t.matchResolutionGroup(today) && t.matchScanMode(scanMode != 2) && t.matchFps(fps))
                    return t;
            }
        }
        for (VideoMode t : vm)
            if (t.matchResolutionGroup(today) && t.matchScanMode(today.scanMode) && t.matchFps(fps))
                return t;
        for (VideoMode t : vm)
            if (t.matchResolutionGroup(today) && t.matchFps(fps))
                return t;
        return null;
    }

    /**
     * Prefers a mode that match accepts for these exact values, and only when none does, one that
     * almostMatch accepts.
     */
    public static VideoMode selectVideoMode(Collection<VideoMode> vm, VideoMode today, int width, int height, boolean scan, int fps) {
        for (VideoMode t : vm)
            if (t.match(width, height, scan, fps))
                return t;
        for (VideoMode t : vm)
            if (t.almostMatch(width, height, scan, fps))
                return t;
        return null;
    }

    /**
     * Tries the rates in array order and stops at the first 0, which ends the list, so an earlier
     * rate wins even when a later rate would match in an earlier pass.
     */
    public static VideoMode selectVideoMode(Collection<VideoMode> vm, VideoMode today, int scanMode, int fps[]) {
        for (int j = 0; j < fps.length; ++j) {
            if (fps[j] == 0)
                return null;
            VideoMode found_vm = selectVideoMode(vm, today, scanMode, fps[j]);
            if (found_vm != null)
                return found_vm;
        }
        return null;
    }

    public static VideoMode selectVideoMode(Collection<VideoMode> vm, VideoMode today, VideoContent cnt, boolean scan, int fps[]) {
        int width = cnt.width;
        int height = cnt.height;
        // Both max dimensions must be positive to replace the content's own size; a single
        // positive one is ignored.
        if (cnt.maxWidth > 0 && cnt.maxHeight > 0) {
            width = cnt.maxWidth;
            height = cnt.maxHeight;
        }

        // For each rate the content size is tried first; the 1080p and 2160p progressive fallbacks
        // apply only to the first rate, and only when it is 23 or 24.
        for (int j = 0; j < fps.length; ++j) {
            if (fps[j] == 0)
                return null;

            VideoMode found_vm = selectVideoMode(vm, today, width, height, scan, fps[j]);
            if (found_vm != null)
                return found_vm;

            // for 23/24 fps content try 1080p progressive, then 2160p progressive
            if (j == 0 && (fps[j] == 24 || fps[j] == 23)) {
                found_vm = selectVideoMode(vm, today, 1920, 1080, true, fps[j]);
                if (found_vm != null)
                    return found_vm;
                // Third try 2160p
                found_vm = selectVideoMode(vm, today, 3840, 2160, true, fps[0]);
                if (found_vm != null)
                    return found_vm;
            }
        }
        return null;
    }

    public static VideoMode selectVideoMode(Collection<VideoMode> vm, VideoMode today, VideoContent cnt, int fps[]) {
        // Track which scan modes were already searched so the fallbacks below do not repeat a
        // search.
        boolean tryedInterlace = false;
        boolean tryedProgressive = false;
        VideoMode found_vm = null;

        // A content scanMode of 0 skips straight to the starting mode's scan mode; 2 means
        // interlaced, any other nonzero value progressive.
        if (cnt.scanMode != 0) {
            boolean scan = true;
            if (cnt.scanMode == 2) {
                scan = false;
            }
            tryedProgressive = scan;
            tryedInterlace = !scan;

            found_vm = selectVideoMode(vm, today, cnt, scan, fps);
            if (found_vm != null) 
                return found_vm;

            /* trying other scan mode if content is interlaced all others is progressive mode */
            if (!tryedProgressive && cnt.scanMode == 2) {
                found_vm = selectVideoMode(vm, today, cnt, true, fps);
                if (found_vm != null) 
                    return found_vm;
                tryedProgressive = true;
            }
        }

        // Example: interlaced content with a progressive starting mode tries interlaced, then
        // progressive, after which both checks below are false and null is returned; with content
        // scanMode 0 the starting mode's scan mode goes first, then the other one.
        if (today.scanMode ? !tryedProgressive : !tryedInterlace) {
            found_vm = selectVideoMode(vm, today, cnt, today.scanMode, fps);
            if (found_vm != null)
                return found_vm;
        }
        if (!today.scanMode ? !tryedProgressive : !tryedInterlace) {
            found_vm = selectVideoMode(vm, today, cnt, !today.scanMode, fps);
            if (found_vm != null)
                return found_vm;
        }
        return null;
    }

    /**
     * selects output video mode for playback {@code cnt} content with auto-frame-rate configuration {@code val}
     * and subject to current {@code today} video mode and available video modes {@code vm} of output device
     *
     * @param  TAG    debug output prefix
     * @param  val    auto-frame-rate configuration
     * @param  cnt    the content that selection subject to
     * @param  today  the video mode that playback starts on
     * @param  tbm    another video mode, not used in the selection
     * @param  vm     a collection of available video modes
     * @return selected video mode
     */

    public static VideoMode selectVideoModeForPlayback(String TAG, AfrAutoFrameRateConfig val,
            VideoContent cnt, VideoMode today, VideoMode tbm, Collection<VideoMode> vm) {
        // Content without a positive frame rate, or a missing starting mode, yields null before
        // any filtering.
        if (cnt == null || cnt.fps <= 0) {
            info(TAG, "AFR: video content");
            return null;
        }

        if (today == null) {
            info(TAG, "AFR: Invalid originalVideoMode");
            return null;
        }

        // Interlaced content at 25 to 30 fps is matched at twice its rate, e.g. 25 becomes 50; the
        // doubling is done on a new VideoContent, so the caller's object keeps its fps.
        if (cnt.scanMode == 2 &&
            cnt.fps >= 25 && cnt.fps <= 30) {
            cnt = new VideoContent(cnt);
            cnt.fps *= 2;
        }

        Collection<VideoMode> vmodes = vm;
        if (!val.interlacedModesEnabled) {
            info(TAG, "AFR: removing interlaced modes");
            vmodes = removeInterlacedModes(TAG, vmodes);
        } else {
            info(TAG, "AFR: interlaced modes enabled");
        }

        int maxGrp = today.getResolutionGroup();
        List<VideoMode> vml = new LinkedList<VideoMode>();
        int i = 0;
        /* prune all video modes above today resolution */
        for (VideoMode m : vmodes) {
            boolean filter = false;
            if (m.getResolutionGroup() > maxGrp) {
                filter = true;
                if (maxGrp == 1 &&
                    m.height == 1080 &&
                    (m.fps == 24 || m.fps == 23)) {
                    filter = false;
                }
            }
            if (filter)
                info(TAG, "FilteredMode[%d]: %s", i++, m.toString());
            else
                vml.add(m);
        }

        /* prune all video modes with fps 23|24 if need only 50_60 */
        if (val.autoFramerate == AfrAutoFrameRateConfig.AUTO_FRAMERATE_50_60_HZ) {
            List<VideoMode> _vml = new LinkedList<VideoMode>();
            for (VideoMode m : vml) {
                if (m.fps != 24 && m.fps != 23)
                    _vml.add(m);
                else
                    info(TAG, "FilteredMode[%d]: %s", i++, m.toString());
            }
            vml = _vml;
        }

        // The FilteredMode counter ran on across both filters; the kept modes are numbered from 0
        // again.
        i = 0;
        for (VideoMode m : vml) {
            info(TAG, "Mode[%d]: %s", i++, m.toString());
        }

        // With the double-rate policy, a platform rate of 25 to 30 is doubled before the second
        // rate is derived, so that second rate then comes from halfRate.
        int hwfps = VideoMode.platformFps(cnt.fps);
        if (val.autoFramerateFpsPolicy == AfrAutoFrameRateConfig.AUTO_FRAMERATE_FPS_POLICY_DOUBLE_RATE &&
            (hwfps >= 25 && hwfps <= 30))
            hwfps = VideoMode.doubleRate(hwfps);

        // The second rate is the double of a rate up to 30 and the half of a higher one; it is
        // added only when it differs from the first.
        int hwfps2;
        if (hwfps <= 30)
            hwfps2 = VideoMode.doubleRate(hwfps);
        else 
            hwfps2 = VideoMode.halfRate(hwfps);

        // At most five of the six slots get filled: the main rate, the second rate, up to two
        // rates paired with 23, 24, 59 or 60, and the 0 terminator that the overloads stop at.
        int[] fps = new int[6];
        int j = 0;
        fps[j++] = hwfps;

        if (hwfps2 != hwfps)
            fps[j++] = hwfps2;

        // Rate 23 adds the platform forms of 59 and 29, rate 24 those of 60 and 30; a main or
        // second rate of 59 adds 23, and of 60 adds 24, with the 59 check tested first.
        if (hwfps == 23) {
            fps[j++] = VideoMode.platformFps(59);
            fps[j++] = VideoMode.platformFps(29);
        } else if (hwfps == 24) {
            fps[j++] = VideoMode.platformFps(60);
            fps[j++] = VideoMode.platformFps(30);
        } else if (hwfps == 59 || hwfps2 == 59) {
            fps[j++] = VideoMode.platformFps(23);
        } else if (hwfps == 60 || hwfps2 == 60) {
            fps[j++] = VideoMode.platformFps(24);
        }
        fps[j++] = 0;

        VideoMode found_vm;
        // Resolution-based selection runs only when auto resolution is on and the content reports
        // a width or height; if it finds nothing, selection falls back to the starting mode's
        // resolution group below.
        if (val.autoResolution &&
                (cnt.height > 0 || cnt.width > 0)) {
            info(TAG, "AFR: AR: content %s)", videoContentToString(cnt));
            found_vm = selectVideoMode(vml, today, cnt, fps);
            if (found_vm != null) {
                info(TAG, "AFR: AR: selects %s", found_vm.toString());
                return found_vm;
            }
        }
        info(TAG, "AFR: org %s content fps %d)", today, cnt.fps);
        found_vm = selectVideoMode(vml, today, cnt.scanMode, fps);
        info(TAG, "AFR: selects %s", found_vm == null ? "<null>" : found_vm.toString());
        return found_vm;
    }

    /**
     * selects video mode out of {@code vm} video modes which is more appropriate to switch to
     *
     * @param  TAG    debug output prefix
     * @param  tbm    the video mode that selection subject to
     * @param  vm     a collection of available video modes
     * @return selected video mode
     */

    public static VideoMode selectVideoModeForTarget(String TAG, VideoMode tbm, Collection<VideoMode> vm) {
        // An exact match for the target wins; otherwise only modes whose TMDS group is not above
        // the target's are searched, first in the target's resolution group, then in any group.
        for (VideoMode t : vm) {
            if (t.match(tbm))
                return t;
        }

        int oldTmdsGroup = tbm.getTmdsGroup();
        int bestFps = 0;
        VideoMode bestVm = null;
        int maxGrp = tbm.getResolutionGroup();

        // Picks the highest fps in the target's resolution group; on a tie the earlier mode is
        // kept.
        for (VideoMode t : vm) {
            if (t.getResolutionGroup() == maxGrp && t.getTmdsGroup() <= oldTmdsGroup) {
                if (t.fps > bestFps) {
                    bestFps = t.fps;
                    bestVm = t;
                }
            }
        }
        if (bestVm != null)
            return bestVm;


        oldTmdsGroup = tbm.getTmdsGroup();
        bestFps = 0;
        bestVm = null;
        maxGrp = 0;
        // A mode replaces the current best only if its fps is higher and its resolution group is
        // at least the best one's, so the outcome depends on collection order.
        for (VideoMode t : vm) {
            if (t.getResolutionGroup() >= maxGrp && t.getTmdsGroup() <= oldTmdsGroup) {
                if (t.fps > bestFps) {
                    bestFps = t.fps;
                    maxGrp = t.getResolutionGroup();
                    bestVm = t;
                }
            }
        }
        if (bestVm != null)
            return bestVm;

        // Fallback probes progressive 1920x1080 and then 1280x720: first at 60 when upperFps
        // leaves the target's fps unchanged and at 59 otherwise, then at the other of the two,
        // then at 50.
        for (int i = 0; i < 2; ++i) {
            VideoMode dummy = new VideoMode();
            dummy.width  = i == 0 ? 1920 : 1280;
            dummy.height = i == 0 ? 1080 : 720;
            dummy.scanMode = true;
            dummy.fps = (VideoMode.upperFps(tbm.fps) == tbm.fps) ? 60 : 59;

           for (VideoMode t : vm) {
                if (t.match(dummy))
                    return t;
            }
            dummy.fps = (VideoMode.upperFps(tbm.fps) == tbm.fps) ? 59 : 60;
           for (VideoMode t : vm) {
                if (t.match(dummy))
                    return t;
            }
            dummy.fps = 50;
           for (VideoMode t : vm) {
                if (t.match(dummy))
                    return t;
            }
        }
        // Last resort is the first mode in the collection, or null when it is empty.
        for (VideoMode t : vm)
            return t;
        return null;
    }

    /**
     * Formats width, height, scan character and fps, e.g. width 1920, height 1080 and fps 24 give
     * 1920x1080 then the scan character then 24; both max dimensions, when positive, follow after
     * a space.
     */
    public static String videoContentToString(VideoContent val) {
        if (val.maxWidth > 0 && val.maxHeight > 0) {
            return String.format("%dx%d%c%d %dx%d",
                val.width, val.height, VideoContent.scanModeToChar(val.scanMode), val.fps,
                val.maxWidth, val.maxHeight);
        }
        return String.format("%dx%d%c%d",
             val.width, val.height, VideoContent.scanModeToChar(val.scanMode), val.fps);
    }
}
