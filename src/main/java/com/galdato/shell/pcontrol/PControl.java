/*
 * Loads a lock schedule and temporary-unlock settings from a key/value state file, then answers
 * whether a given time falls inside a locked range and when the next lock starts. Times are minute
 * counts built as hours*60+minutes, so one day is 0..1439; values of 1440 or more carry whole
 * extra days. The static helpers convert between these counts and Unix seconds through Calendar in
 * the default time zone. reload() must succeed at least once before tmIsLocked or findNextLockTm
 * can report a lock, because schedule stays null until a file with a schedule key has been read.
 */
package com.galdato.shell.pcontrol;

import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.ParseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class PControl {
    private static final String TAG = "PControl";
    private static final String PCONTROL_STATE_PATH = "/tmp/run/pcontrol_state.properties";

    /**
     * Holds the parsed ranges in the order they appear in the schedule text; an empty list means
     * nothing is ever locked.
     */
    public static class Schedule {
        public ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
    }
    /**
     * from and to are minute-of-day values in 0..1439 and are never equal when built by
     * scheduleFromString; to smaller than from means the range wraps past midnight.
     */
    public static class TimeRange {
        public TimeRange(int from, int to) {
            this.from = from;
            this.to = to;
        }
        public int from;
        public int to;
    }

    private String scheduleStr = null;
    /**
     * Starts at -1 before any reload; isTempUnlocked treats any value that is not positive as no
     * temporary unlock.
     */
    private long tmpUnlockUT = -1;
    private long tmpUnlockDelay = 0;
    private String lockWarningTextFmt = null;
    private Schedule schedule = null;

    /**
     * Requires at least three lines after trimming, and comment lines count toward that. Each line
     * is split only at the first " = ", and unknown keys are ignored. The unlock and warning
     * fields are updated even when the method later returns false for a missing schedule, and they
     * keep their old values when their keys are absent. Returns true only when the schedule text
     * differs from the previous one, which includes the first load.
     */
    private boolean doReload() {
        String text = FS.readTextFile(PCONTROL_STATE_PATH);
        if (text == null) {
            return false;
        }
        String[] lines = text.trim().split("\n");
        if (lines.length < 3) {
            return false;
        }
        String newScheduleStr = null;
        for (String line : lines) {
            if (line.length() != 0 && line.charAt(0) != '#') {
                final String[] lineParts = line.split(" = ", 2);
                if (lineParts.length == 2) {
                    final String key = lineParts[0];
                    final String val = lineParts[1];
                    if (key.equals("schedule")) {
                        newScheduleStr = val;
                    } else if (key.equals("tmp_unlock_time")) {
                        // A value that falls back to 0 or is negative ends up as 0, which disables
                        // the temporary unlock.
                        tmpUnlockUT = ParseUtils.parseLong(val, 0);
                        if (tmpUnlockUT < 0) {
                            tmpUnlockUT = 0;
                        }
                    } else if (key.equals("tmp_unlock_delay")) {
                        tmpUnlockDelay = ParseUtils.parseLong(val, 0);
                        if (tmpUnlockDelay < 0) {
                            tmpUnlockDelay = 0;
                        }
                    } else if (key.equals("lock_warning_text")) {
                        lockWarningTextFmt = val;
                    }
                }
            }
        }
        if (newScheduleStr == null) {
            return false;
        }
        boolean changed = false;
        // The schedule is re-parsed only when its text changes, so an unchanged reload keeps the
        // same Schedule object.
        if (scheduleStr == null || !newScheduleStr.equals(scheduleStr)) {
            changed = true;
        }
        scheduleStr = newScheduleStr;
        if (changed) {
            schedule = scheduleFromString(scheduleStr);
        }
        return changed;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * The end is exclusive. For from=1320, to=420 (wrapping), minute 60 is locked, 720 is not,
     * 1400 is locked. For from=600, to=700, minute 700 is already unlocked.
     */
    private static boolean isLockedByRange(TimeRange r, int pc_tm) {
        boolean locked = false;
        int daytime_pc_tm = pc_tm % 1440;
        if (r.to >= r.from) {
            if (daytime_pc_tm >= r.from && daytime_pc_tm < r.to) {
                locked = true;
            }
            return locked;
        }
        return daytime_pc_tm < r.to || daytime_pc_tm >= r.from;
    }

    /**
     * Returns the absolute time of the range's next boundary: its end if pc_tm is inside it, else
     * its start, pushed a day ahead when that boundary is not later today. Example: pc_tm=1400,
     * range 600..700, target 600, so 1400+(600-1400)+1440=1640.
     */
    private static int rangeNextTm(TimeRange range, int pc_tm) {
        int daytime_pc_tm = pc_tm % 1440;
        int target = isLockedByRange(range, pc_tm) ? range.to : range.from;
        return pc_tm + (target - daytime_pc_tm) + (target > daytime_pc_tm ? 0 : 1440);
    }

    /**
     * Tokens are separated by commas, and each is split at the first position returned by
     * indexOf(45). Tokens without that separator, with an invalid time, or with equal ends are
     * dropped silently.
     */
    private static Schedule scheduleFromString(String scheduleStr) {
        Schedule s = new Schedule();
        StringTokenizer tokens = new StringTokenizer(scheduleStr.trim(), ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            int dashPos = token.indexOf(45);
            if (dashPos != -1) {
                int fromTm = tmFromString(token.substring(0, dashPos));
                int toTm = tmFromString(token.substring(dashPos + 1));
                if (fromTm >= 0 && toTm >= 0 && toTm != fromTm) {
                    s.ranges.add(new TimeRange(fromTm, toTm));
                }
            }
        }
        return s;
    }

    /**
     * Needs a colon with an hour in 0..23 and a minute in 0..59; anything else yields -1. Example:
     * "7:05" gives 7*60+5=425.
     */
    private static int tmFromString(String timeStr) {
        String h_str;
        String m_str;
        int colonPos = timeStr.indexOf(':');
        if (colonPos == -1) {
            return -1;
        }
        h_str = timeStr.substring(0, colonPos);
        m_str = timeStr.substring(colonPos + 1);
        final int h = ParseUtils.parseInt(h_str, -1);
        final int m = ParseUtils.parseInt(m_str, -1);
        if (h < 0 || h >= 24 || m < 0 || m >= 60) {
            return -1;
        }
        return hm2t(h, m);
    }

    // -- public API --
    public String getLockWarningTextFmt() {
        return this.lockWarningTextFmt;
    }
    /**
     * Stays unlocked until three seconds after the unlock expires. Example: tmpUnlockUT=1000 and
     * delay=600 mean unlocked while the current second is below 1603.
     */
    public boolean isTempUnlocked() {
        return this.tmpUnlockUT > 0 && this.tmpUnlockDelay > 0 && getUt() < this.tmpUnlockUT + this.tmpUnlockDelay + 3;
    }
    public boolean reload() {
        return doReload();
    }
    /**
     * Any single matching range locks; a null or empty schedule never locks.
     */
    public boolean tmIsLocked(int tm) {
        if (this.schedule != null && this.schedule.ranges.size() != 0) {
            int tm_m = tm % 1440;
            for (TimeRange r : this.schedule.ranges) {
                if (isLockedByRange(r, tm_m)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns pc_tm if any range covers it now; otherwise the earliest upcoming range start;
     * otherwise Integer.MAX_VALUE when there are no ranges.
     */
    public int findNextLockTm(int pc_tm) {
        int nextLockTm = Integer.MAX_VALUE;
        if (this.schedule != null && this.schedule.ranges.size() != 0) {
            for (TimeRange r : this.schedule.ranges) {
                if (isLockedByRange(r, pc_tm)) {
                    return pc_tm;
                }
                int nextTm = rangeNextTm(r, pc_tm);
                nextLockTm = Math.min(nextTm, nextLockTm);
            }
        }
        return nextLockTm;
    }

    // -- static utils, pcontrol time conversions --
    public static long getUt() { return Calendar.getInstance().getTimeInMillis() / 1000; }
    public static int hm2t(int h, int m) { return (h * 60) + m; }
    /**
     * t2d gives the day offset, t2m the minute within the hour, and t2h the hour within the day;
     * for 1530 they are 1, 30 and 1.
     */
    public static int t2d(int t) { return t / 1440; }
    public static int t2m(int t) { return t % 60; }
    public static int t2h(int t) { return (t % 1440) / 60; }
    /**
     * Advances unix_tm by the day count and then overwrites hour and minute; the seconds and
     * milliseconds of unix_tm are kept.
     */
    public static long t2unix(long unix_tm, int pc_tm) {
        int d = t2d(pc_tm);
        int h = t2h(pc_tm);
        int m = t2m(pc_tm);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unix_tm * 1000);
        if (d > 0) {
            c.add(Calendar.DATE, d);
        }
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return c.getTimeInMillis() / 1000;
    }
    /**
     * Keeps only the minute of the day (0..1439) and drops the date and seconds, so the result
     * never carries a day offset.
     */
    public static int unix2t(long ut) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ut * 1000);
        return hm2t(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
