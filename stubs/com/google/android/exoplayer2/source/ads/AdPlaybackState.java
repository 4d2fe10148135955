// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): AdPlaybackState. Only the members the app calls.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.util.Arrays;

/** Immutable: each with...() gives a changed copy. */
public final class AdPlaybackState {
    public static final int AD_STATE_UNAVAILABLE = 0;
    public static final int AD_STATE_AVAILABLE = 1;
    public static final int AD_STATE_SKIPPED = 2;
    public static final int AD_STATE_PLAYED = 3;
    public static final int AD_STATE_ERROR = 4;

    public static final class AdGroup {
        public final long timeUs;
        public final int count;
        public final int[] states;
        public final Uri[] uris;
        public final long[] durationsUs;

        AdGroup(long timeUs, int count, int[] states, Uri[] uris, long[] durationsUs) {
            this.timeUs = timeUs;
            this.count = count;
            this.states = states;
            this.uris = uris;
            this.durationsUs = durationsUs;
        }

        AdGroup withAdCount(int n) {
            int[] s = Arrays.copyOf(states, n);
            Uri[] u = Arrays.copyOf(uris, n);
            long[] d = Arrays.copyOf(durationsUs, n);
            for (int i = durationsUs.length; i < n; i++) d[i] = C.TIME_UNSET;
            return new AdGroup(timeUs, n, s, u, d);
        }

        AdGroup withAdState(int state, int index) {
            int n = count == C.LENGTH_UNSET ? Math.max(index + 1, states.length) : count;
            int[] s = Arrays.copyOf(states, Math.max(n, states.length));
            s[index] = state;
            Uri[] u = Arrays.copyOf(uris, s.length);
            long[] d = Arrays.copyOf(durationsUs, s.length);
            for (int i = durationsUs.length; i < d.length; i++) d[i] = C.TIME_UNSET;
            return new AdGroup(timeUs, count, s, u, d);
        }

        AdGroup withAdUri(Uri uri, int index) {
            AdGroup g = withAdState(AD_STATE_AVAILABLE, index);
            g.uris[index] = uri;
            return g;
        }

        AdGroup withAllAdsSkipped() {
            if (count == C.LENGTH_UNSET) return new AdGroup(timeUs, 0, new int[0], new Uri[0], new long[0]);
            int[] s = states.clone();
            for (int i = 0; i < s.length; i++)
                if (s[i] == AD_STATE_AVAILABLE || s[i] == AD_STATE_UNAVAILABLE) s[i] = AD_STATE_SKIPPED;
            return new AdGroup(timeUs, count, s, uris, durationsUs);
        }
    }

    public final Object adsId;
    public final int adGroupCount;
    public final AdGroup[] adGroups;

    public AdPlaybackState(Object adsId, long... adGroupTimesUs) {
        this.adsId = adsId;
        adGroupCount = adGroupTimesUs.length;
        adGroups = new AdGroup[adGroupCount];
        for (int i = 0; i < adGroupCount; i++)
            adGroups[i] = new AdGroup(adGroupTimesUs[i], C.LENGTH_UNSET, new int[0], new Uri[0], new long[0]);
    }

    private AdPlaybackState(Object adsId, AdGroup[] groups) {
        this.adsId = adsId;
        adGroupCount = groups.length;
        adGroups = groups;
    }

    private AdPlaybackState with(int group, AdGroup g) {
        AdGroup[] groups = adGroups.clone();
        groups[group] = g;
        return new AdPlaybackState(adsId, groups);
    }

    public AdPlaybackState withAdCount(int adGroupIndex, int adCount) { return with(adGroupIndex, adGroups[adGroupIndex].withAdCount(adCount)); }
    public AdPlaybackState withAdUri(int adGroupIndex, int adIndexInAdGroup, Uri uri) { return with(adGroupIndex, adGroups[adGroupIndex].withAdUri(uri, adIndexInAdGroup)); }
    public AdPlaybackState withPlayedAd(int adGroupIndex, int adIndexInAdGroup) { return with(adGroupIndex, adGroups[adGroupIndex].withAdState(AD_STATE_PLAYED, adIndexInAdGroup)); }
    public AdPlaybackState withSkippedAd(int adGroupIndex, int adIndexInAdGroup) { return with(adGroupIndex, adGroups[adGroupIndex].withAdState(AD_STATE_SKIPPED, adIndexInAdGroup)); }
    public AdPlaybackState withAdLoadError(int adGroupIndex, int adIndexInAdGroup) { return with(adGroupIndex, adGroups[adGroupIndex].withAdState(AD_STATE_ERROR, adIndexInAdGroup)); }
    public AdPlaybackState withSkippedAdGroup(int adGroupIndex) { return with(adGroupIndex, adGroups[adGroupIndex].withAllAdsSkipped()); }

    public AdPlaybackState withAdDurationsUs(long[][] adDurationUs) {
        AdGroup[] groups = adGroups.clone();
        for (int i = 0; i < groups.length && i < adDurationUs.length; i++) {
            AdGroup g = groups[i];
            long[] d = Arrays.copyOf(adDurationUs[i], Math.max(adDurationUs[i].length, g.states.length));
            for (int j = adDurationUs[i].length; j < d.length; j++) d[j] = C.TIME_UNSET;
            groups[i] = new AdGroup(g.timeUs, g.count, g.states, g.uris, d);
        }
        return new AdPlaybackState(adsId, groups);
    }
}
