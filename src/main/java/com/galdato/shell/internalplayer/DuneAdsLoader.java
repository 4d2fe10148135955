package com.galdato.shell.internalplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Feeds the ad breaks scheduled by Dune into the player as an
 * {@link AdsLoader}: the ads of a break are asked from Dune as the content
 * nears it, and the player's way through them is tracked and reported.
 */
public class DuneAdsLoader implements AdsLoader, Player.Listener {

    private static final String TAG = "DuneAdsLoader";

    /** The period of the checks, ms. */
    private static final long CHECK_MS = 250;

    /** How long an ad plays before it is reported viewable, ms. */
    private static final long VIEWABLE_MS = 2000;

    /** A break is behind once the content has played this much past its time. */
    private static final long JUMPED_OVER_MS = 1000;

    /** How close the content may come to a break that does not stand yet
     * before its request is given up, ms. */
    private static final long MID_ROLL_LEAD_MS = 5000;

    /** The video quarters at which ad events are sent. */
    private static final String[] QUARTILES =
            {"firstQuartile", "midpoint", "thirdQuartile"};

    /** How often an ad that is still shown is reported again, ms. */
    private static final long STATE_MS = 1000;

    /** A VAST error for a lost ad. */
    private static final int VAST_ERROR_MEDIA = 405;

    /** The wait for the answer to a request, ms. */
    private static final long ANSWER_TIMEOUT_MS = 15000;

    private final DuneAdsRequester requester;
    private final Handler handler;
    /**
     * The order matters. trackAd raises the started count before reportInBreak, so the report
     * carries the new count in the same tick. checkBreaks may finish a break first, so a dropped
     * break is not reported as entered.
     */
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // A queued run may still come after stop or release; returning here keeps it from
            // being posted again.
            if (!checking || released) {
                return;
            }

            checkAdPeriod();
            checkBreaks();
            trackAd();
            reportInBreak();
            handler.postDelayed(this, CHECK_MS);
        }
    };

    private DuneAds ads; // the offered ads
    private int breakCount = 0; // their number, of the current schedule only
    private List<List<DuneAds.Ad>> breakAds = null; // the ads given to the player, by break
    private long[] requestedAtMs = null; // when the break was asked, or 0
    private long[] standingAtMs = null; // when the break came to stand in the timeline, or 0
    private long[] behindAtMs = null; // when the break stood behind the player, or 0
    private boolean[] settled = null; // the break has the ads or knows why not
    private boolean[] finished = null; // the break is over
    private int[] started = null; // how many of the break's ads started
    private boolean[] entered = null; // Dune was told that the player is in the break

    private Player player = null;
    private AdsLoader.EventListener eventListener = null;
    private Object adsId = null;
    private AdPlaybackState state = null; // the copy given to the player
    /**
     * This is volatile because it is read from the application threads.
     */
    private volatile boolean inAdPeriod = false; // the player is in an ad period
    private Runnable adPeriodListener = null;
    private Runnable stateListener = null; // an ad started or stopped showing
    private boolean checking = false;
    private boolean released = false;
    private long startPositionMs = 0; // where the content starts
    private int inGroup = -1; // the break the player was reported in
    private int inStarted = -1; // the started count reported with it
    private long[][] durationsUs = null; // the declared ads' time, C.TIME_UNSET if unknown

    // accounting of the ad that is playing
    private int adGroup = -1;
    private int adIndex = -1;
    private boolean adStarted = false; // the impression was fired
    private boolean adViewable = false;
    private int adQuartiles = 0; // how many quartile events were fired
    /**
     * This is volatile because isAdShown reads it from the application threads.
     */
    private volatile boolean adShown = false;
    private long adStateMs = 0;

    /**
     * @param ads the initial answer, or an announce of the upcoming schedule
     */
    public DuneAdsLoader(DuneAds ads, DuneAdsRequester requester, Looper looper) {
        this.requester = requester;
        // The checks run on this looper.
        this.handler = new Handler(looper);

        takeAds(ads);
        // An ad period is assumed until a pending schedule comes in or a pre-roll is played or
        // dropped.
        this.inAdPeriod = ads.pending || hasPreRoll();
    }

    /**
     * An ad played to its end.
     * @param adGroup the break
     * @param adIndex the ad's place inside of it
     */
    private void adEnded(int adGroup, int adIndex) {
        if (!isOpen(adGroup, adIndex))
            return;

        info("ad %d/%d played", adGroup, adIndex);

        DuneAds.Ad ad = adOf(adGroup, adIndex);
        if (ad != null) {
            // The quartile count belongs to the tracked ad only, so another ad just gets
            // "complete".
            if (adGroup == this.adGroup && adIndex == this.adIndex) {
                fireQuartiles(ad, 1.0);
            }

            ad.fire("complete", 0);
        }

        update(state.withPlayedAd(adGroup, adIndex));
        checkBreakDone(adGroup);
    }

    /**
     * @param index the ad's place in the break
     * @return the ad, or null if it is unknown
     */
    private DuneAds.Ad adOf(int adGroup, int index) {
        if (adGroup < 0 || adGroup >= breakCount)
            return null;

        List<DuneAds.Ad> ads = breakAds.get(adGroup);

        return ads == null || index < 0 || index >= ads.size()
                ? null
                : ads.get(index);
    }

    /**
     * Tells the listener when the player enters or leaves an ad period;
     * leaving counts only once the content is ready.
     */
    private void checkAdPeriod() {
        if (player == null || player.getCurrentTimeline().isEmpty())
            return;

        boolean inAd = player.isPlayingAd();
        // Leaving waits for STATE_READY, so buffering between an ad and the content does not count
        // as leaving.
        if (inAd != inAdPeriod && (inAd || player.getPlaybackState() == Player.STATE_READY)) {
            inAdPeriod = inAd;

            if (adPeriodListener != null) {
                adPeriodListener.run();
            }
        }
    }

    /**
     * When all the ads of a break are played, lost or skipped, the break is
     * over and is finished once.
     * @param adGroup the break
     */
    private void checkBreakDone(int adGroup) {
        if (finished[adGroup])
            return;

        AdPlaybackState.AdGroup group = state.adGroups[adGroup];
        if (group.count == C.LENGTH_UNSET)
            return;

        int played = 0;
        int skipped = 0;

        for (int i = 0; i < group.count; i++) {
            // The states may be shorter than the count; a missing state counts as still to play.
            int aState = i < group.states.length ? group.states[i] : AdPlaybackState.AD_STATE_UNAVAILABLE;

            if (aState == AdPlaybackState.AD_STATE_UNAVAILABLE || aState == AdPlaybackState.AD_STATE_AVAILABLE)
                return; // There is more to play.
            else if (aState == AdPlaybackState.AD_STATE_PLAYED)
                played++;
            else if (aState == AdPlaybackState.AD_STATE_SKIPPED)
                skipped++;
        }

        // Any played ad makes the break "shown". Otherwise any skipped ad makes it "skipped". Only
        // all-failed gives "error".
        finishBreak(adGroup, played > 0
                ? "shown"
                : skipped > 0
                ? "skipped"
                : "error");
    }

    /**
     * Asks for the breaks that the content nears, and drops the ones that
     * cannot be played or got no answer in time.
     */
    private void checkBreaks() {
        if (player == null || state == null)
            return;

        long contentMs = player.getContentPosition();
        long durationMs = player.getContentDuration();
        boolean live = !player.getCurrentTimeline().isEmpty() && player.isCurrentWindowLive();
        int adGroup = player.isPlayingAd() ? player.getCurrentAdGroupIndex() : -1;
        long now = SystemClock.elapsedRealtime();

        for (int i = 0; i < breakCount; i++) {
            if (finished[i])
                continue;

            DuneAds.Break ab = ads.breaks.get(i);

            // The timeout restarts from the moment the player stands in the break.
            if (adGroup == i && standingAtMs[i] == 0)
                standingAtMs[i] = now;

            String skip = null;
            boolean behind;

            if (ab.isPostRoll()) {
                behind = false;

                // A post-roll needs the content to end.
                if (!player.getCurrentTimeline().isEmpty()
                        && (live || durationMs == C.TIME_UNSET)
                        && player.getPlaybackState() == Player.STATE_READY) {
                    skip = "the content has no end";
                }
            } else if (ab.time > 0) {
                // The break is behind when the content is past its time by more than
                // JUMPED_OVER_MS and the player is not in it. A break at 60 s is behind from
                // content 61001 ms on.
                behind = !(adGroup == i) && contentMs > ab.timeMs() + JUMPED_OVER_MS;

                if (!behind)
                    behindAtMs[i] = 0;
                else if (behindAtMs[i] == 0)
                    behindAtMs[i] = now;

                if (!player.getCurrentTimeline().isEmpty()
                        && !live && durationMs != C.TIME_UNSET && ab.timeMs() >= durationMs) {
                    skip = "after the end of the content";
                } else if (behind && now - behindAtMs[i] >= CHECK_MS) {
                    skip = "jumped over";
                }
            } else { // a pre-roll
                behind = false;
            }

            if (skip != null) {
                // The time is in seconds and printed as whole seconds.
                info("break %d at %.0f s: %s, dropped", ab.ndx, ab.time, skip);
                settled[i] = true;
                update(state.withSkippedAdGroup(i));
                finishBreak(i, "unplayed");
            } else if (!settled[i]) {
                if (requestedAtMs[i] == 0) { // Ask.
                    boolean notYet;

                    if (ab.isPostRoll()) {
                        notYet = !(adGroup == i) && (player.getCurrentTimeline().isEmpty() || live
                                || durationMs == C.TIME_UNSET
                                || contentMs < durationMs - ab.requestAheadMs());
                    } else {
                        // The request goes out requestAheadMs before the break. With a break at 60
                        // s and 10000 ms ahead, it is asked at content 50000 ms.
                        notYet = !(adGroup == i) && contentMs < ab.timeMs() - ab.requestAheadMs();
                    }

                    if (!behind && !notYet) {
                        requestedAtMs[i] = now;
                        info("break %d at %.0f s: asked at content %d ms", ab.ndx, ab.time, contentMs);
                        requester.requestBreak(this, ab.ndx);
                    }
                } else {
                    boolean timedOut;

                    // For a pre-roll or a break the player already stands in, the
                    // ANSWER_TIMEOUT_MS wait counts from the later of the request and the
                    // standing. Otherwise a mid-roll is given up once the content is within
                    // MID_ROLL_LEAD_MS of it: at content 55 s for a break at 60 s. A post-roll
                    // that does not stand yet never times out here.
                    if (ab.time == 0 || standingAtMs[i] != 0) {
                        timedOut = now - Math.max(requestedAtMs[i], standingAtMs[i]) > ANSWER_TIMEOUT_MS;
                    } else {
                        // The content came close to a break that is still unanswered.
                        timedOut = !ab.isPostRoll() && !behind
                                && contentMs >= ab.timeMs() - MID_ROLL_LEAD_MS;
                    }

                    if (timedOut) {
                        // The time logged counts from the request, not from the standing.
                        info("break %d: no answer in %d ms, dropped", ab.ndx, now - requestedAtMs[i]);
                        settled[i] = true;
                        update(state.withSkippedAdGroup(i));
                        finishBreak(i, "no_ads");
                    }
                }
            }
        }
    }

    /**
     * A failed ad is reported and marked as an error.
     */
    private void failAd(int adGroup, int index) {
        DuneAds.Ad ad = adOf(adGroup, index);
        if (ad != null) {
            ad.fire("error", VAST_ERROR_MEDIA);
        }

        // The error event is fired even if the ad's state is already closed.
        if (isOpen(adGroup, index)) {
            update(state.withAdLoadError(adGroup, index));
            checkBreakDone(adGroup);
        }
    }

    private void finishBreak(int adGroup, String reason) {
        finished[adGroup] = true;

        // A break that was dropped before it was asked for or entered is
        // not reported.
        if (!(reason.equals("unplayed") && requestedAtMs[adGroup] == 0 && !entered[adGroup]))
            requester.onBreakFinished(this, ads.breaks.get(adGroup).ndx, reason, started[adGroup]);
    }

    private void fireQuartiles(DuneAds.Ad ad, double part) {
        // The while loop catches up after a jump. A part of 0.6 fires both the first quartile and
        // the midpoint. A part of 1.0 fires every one left, and never more than three in all.
        while (adQuartiles < QUARTILES.length && part >= (adQuartiles + 1) * 0.25) {
            info("ad %d/%d %s", adGroup, adIndex, QUARTILES[adQuartiles]);
            ad.fire(QUARTILES[adQuartiles], 0);

            adQuartiles++;
        }
    }

    /**
     * @param ndx a break's number
     * @return its ad group in the player, or -1 if it is unknown
     */
    private int groupOf(int ndx) {
        for (int i = 0; i < breakCount; i++) {
            if (ads.breaks.get(i).ndx == ndx)
                return i;
        }

        return -1;
    }

    private boolean hasPreRoll() {
        for (DuneAds.Break ab : ads.breaks) {
            // A pre-roll counts while its ads are unknown (null) or not empty.
            if (ab.time == 0 && !ab.done && (ab.ads == null || !ab.ads.isEmpty()))
                return true;
        }

        return false;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    /**
     * @param adsId the identifier the player passed on the start
     */
    private AdPlaybackState initialState(Object adsId) {
        // With a later start, the pre-roll is moved behind the breaks that
        // lie before the start position.
        if (startPositionMs > 0 && breakCount > 0
                && ads.breaks.get(0).time == 0) {
            // With a later start, the pre-roll is moved behind the mid-rolls that lie before the
            // start position, and the walk stops at a post-roll. Breaks at 0, 30 s and 90 s with a
            // start at 60 s give strangle 1 and the order 30 s, 0, 90 s. The pre-roll then stands
            // at 60 s, so the times stay in ascending order.
            int strangle = 0;

            while (strangle + 1 < breakCount && !ads.breaks.get(strangle + 1).isPostRoll()
                    && ads.breaks.get(strangle + 1).timeMs() < startPositionMs) {
                strangle++;
            }

            if (strangle > 0)
                ads.breaks.add(strangle, ads.breaks.remove(0));
        }

        long[] times = new long[breakCount];

        for (int i = 0; i < breakCount; i++) {
            DuneAds.Break ab = ads.breaks.get(i);
            // A pre-roll stands at the start position, a post-roll at the
            // end of the source.
            times[i] = ab.isPostRoll()
                    ? C.TIME_END_OF_SOURCE
                    : (ab.time == 0 ? startPositionMs : ab.timeMs()) * 1000;
        }

        AdPlaybackState state = new AdPlaybackState(adsId, times);
        durationsUs = new long[breakCount][];

        for (int i = 0; i < breakCount; i++) {
            DuneAds.Break ab = ads.breaks.get(i);
            // A group with no known ads gets an empty duration array.
            durationsUs[i] = new long[0];

            if (ab.done) {
                info("break %d: over in an earlier start, dropped", ab.ndx);

                state = state.withSkippedAdGroup(i);
                settled[i] = true;
                finished[i] = true;
            } else if (ab.time > 0 && ab.timeMs() < startPositionMs) {
                info("break %d at %.0f s: before the start, dropped", ab.ndx, ab.time);

                state = state.withSkippedAdGroup(i);
                settled[i] = true;
                finished[i] = true;
            } else if (ab.ads != null) {
                state = withAds(state, i, ab.ads);
                settled[i] = true;
                // An empty answer leaves nothing to play.
                finished[i] = ab.ads.isEmpty();
            }
        }

        return state.withAdDurationsUs(durationsUs);
    }

    /**
     * @param adGroup a break
     * @param ad      its zero-based number
     * @return true while the ad can still be played
     */
    private boolean isOpen(int adGroup, int ad) {
        if (state == null || adGroup < 0 || adGroup >= state.adGroupCount)
            return false;

        AdPlaybackState.AdGroup group = state.adGroups[adGroup];

        // An ad past the states array, or in a group with no count yet, is still open.
        return ad >= 0 && (group.count == C.LENGTH_UNSET || ad < group.count)
                && (ad >= group.states.length || group.states[ad] == AdPlaybackState.AD_STATE_UNAVAILABLE
                || group.states[ad] == AdPlaybackState.AD_STATE_AVAILABLE);
    }

    /**
     * Tells the requester when the player enters a break, and again when
     * another of its ads has started.
     */
    private void reportInBreak() {
        int adGroup = player != null && player.isPlayingAd() ? player.getCurrentAdGroupIndex() : -1;

        // A report goes out on entering a new break, or when the started count of the same break
        // has changed. A finished break is not reported.
        if (adGroup < 0 || adGroup >= breakCount || finished[adGroup]
                || adGroup == inGroup && started[adGroup] == inStarted)
            return;

        entered[adGroup] = true;
        inGroup = adGroup;
        inStarted = started[adGroup];

        requester.onInBreak(this, ads.breaks.get(adGroup).ndx, started[adGroup]);
    }

    /**
     * Tells the state listener when an ad starts or stops showing, and again
     * every {@link #STATE_MS} while it shows.
     */
    private void setAdShown(boolean shown) {
        long now = SystemClock.elapsedRealtime();

        // A repeated true notifies at most once every STATE_MS; a repeated false never notifies.
        if (shown == adShown && (!shown || now - adStateMs < STATE_MS))
            return;

        adShown = shown;
        adStateMs = now;

        if (stateListener != null) {
            stateListener.run();
        }
    }

    private void startState() {
        if (state == null) {
            state = initialState(adsId);
        }

        info("start: %s", state);
        eventListener.onAdPlaybackState(state);

        if (!checking && !released) {
            checking = true;
            handler.post(check);
        }
    }

    private void takeAds(DuneAds ads) {
        this.ads = ads;
        breakCount = ads.breaks.size();
        breakAds = new ArrayList<>(Collections.nCopies(breakCount, null));
        requestedAtMs = new long[breakCount];
        standingAtMs = new long[breakCount];
        behindAtMs = new long[breakCount];
        settled = new boolean[breakCount];
        finished = new boolean[breakCount];
        started = new int[breakCount];
        entered = new boolean[breakCount];
    }

    /**
     * Fires the tracking events of the ad that is playing: the start once it
     * plays, the viewable after {@link #VIEWABLE_MS}, and the quartiles.
     */
    private void trackAd() {
        if (player == null || !player.isPlayingAd()) {
            // Resetting the group alone makes the next ad differ from the tracked one, so its
            // accounting starts afresh.
            adGroup = -1;
            setAdShown(false);
            return;
        }

        int adGroup = player.getCurrentAdGroupIndex();
        int adIndex = player.getCurrentAdIndexInAdGroup();

        if (adGroup != this.adGroup || adIndex != this.adIndex) {
            this.adGroup = adGroup;
            this.adIndex = adIndex;
            this.adStarted = false;
            this.adViewable = false;
            this.adQuartiles = 0;
        }

        DuneAds.Ad ad = adOf(adGroup, adIndex);
        if (ad == null) { // An ad that is not known here.
            setAdShown(false);
            return;
        }

        if (!adStarted) {
            // The impression waits until the ad is ready and really playing, not paused.
            if (player.getPlaybackState() != Player.STATE_READY || !player.getPlayWhenReady()) {
                setAdShown(false);
                return;
            }

            adStarted = true;
            started[adGroup]++;
            info("ad %d/%d plays", adGroup, adIndex);

            ad.fire("impression", 0);
            ad.fire("creativeView", 0);
            ad.fire("start", 0);
        }

        long position = player.getCurrentPosition();

        if (!adViewable && position >= VIEWABLE_MS) {
            adViewable = true;
            ad.fire("viewable", 0);
        }

        long duration = player.getDuration();
        // This falls back to the declared seconds: 15.0 s gives 15000 ms.
        if (duration == C.TIME_UNSET || duration <= 0)
            duration = (long)(ad.duration * 1000);

        if (duration > 0) {
            fireQuartiles(ad, (double)position / duration);
        }

        setAdShown(true);
    }

    private void update(AdPlaybackState state) {
        this.state = state;

        if (eventListener != null) {
            eventListener.onAdPlaybackState(state);
        }
    }

    /**
     * @param ads declared in playing order, with the times if they are known
     */
    private AdPlaybackState withAds(AdPlaybackState state, int group,
                                    List<DuneAds.Ad> ads) {
        breakAds.set(group, ads);

        if (ads.isEmpty()) {
            return state.withSkippedAdGroup(group);
        }

        state = state.withAdCount(group, ads.size());
        durationsUs[group] = new long[ads.size()];

        for (int i = 0; i < ads.size(); i++) {
            DuneAds.Ad ad = ads.get(i);

            state = state.withAdUri(group, i, Uri.parse(ad.url));
            // The seconds become microseconds: 15.5 s gives 15,500,000 µs.
            durationsUs[group][i] = ad.duration > 0
                    ? (long)(ad.duration * 1E06)
                    : C.TIME_UNSET;
        }

        return state;
    }

    /**
     * Marks the ad that is playing as failed.
     *
     * @return false if an ad is not playing now
     */
    public boolean failAdPlaying() {
        if (player == null || !player.isPlayingAd())
            return false;

        int adGroup = player.getCurrentAdGroupIndex();
        int index = player.getCurrentAdIndexInAdGroup();

        info("ad %d/%d failed while playing", adGroup, index);
        failAd(adGroup, index);

        return true;
    }

    /**
     * The part of the player state concerning the ads.
     */
    public void fillState(InternalPlayerState state) {
        state.adPlaying = false;

        DuneAds.Ad ad = adShown ? adOf(adGroup, adIndex) : null;
        if (ad == null || player == null || !player.isPlayingAd())
            return;

        long duration = player.getDuration();
        if (duration == C.TIME_UNSET || duration <= 0)
            duration = (long)(ad.duration * 1000);

        state.adPlaying = true;
        state.adPositionMs = (int)player.getCurrentPosition();
        state.adDurationMs = (int)duration;
        // A negative offset means not skippable; 5.0 s gives 5000 ms.
        state.adSkipOffsetMs = ad.skipOffset >= 0 ? (int)(ad.skipOffset * 1000) : -1;
        state.adNumber = adIndex + 1;
        state.adCount = breakAds.get(adGroup).size();
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adMediaSource, int adGroup, int index) {
        info("ad %d/%d prepared", adGroup, index);
    }

    @Override
    public void handlePrepareError(AdsMediaSource adMediaSource,
                                   int adGroup, int index, IOException exception) {
        info("ad %d/%d failed: %s", adGroup, index, exception);
        failAd(adGroup, index);
    }

    /**
     * @return true if an ad is shown on the screen at this moment, to be asked
     * from the application threads
     */
    public boolean isAdShown() {
        return adShown;
    }

    /**
     * To be asked from the application threads.
     */
    public boolean isInAdPeriod() {
        return inAdPeriod;
    }

    public boolean isOwnThread() {
        return Looper.myLooper() == handler.getLooper();
    }

    @Override
    public void release() {
        released = true;
        checking = false;

        handler.removeCallbacks(check);
        setPlayer(null);
        eventListener = null;
    }

    public void setAdPeriodListener(Runnable listener) {
        adPeriodListener = listener;
    }

    /**
     * The answer to a break's request.
     * @param ads the break's ads, or null or empty if there are none
     */
    public void setBreakAds(int ndx, List<DuneAds.Ad> ads) {
        int group = groupOf(ndx);

        // A late answer, as after a timeout or a drop, is ignored because the break is already
        // settled.
        if (released || state == null || group < 0 || settled[group]) {
            info("break %d: answer dropped", ndx);
            return;
        }

        settled[group] = true;

        if (ads == null || ads.isEmpty()) {
            info("break %d: no ads", ndx);
            update(state.withSkippedAdGroup(group));
            finishBreak(group, "no_ads");
        } else {
            info("break %d: %d ad(s) in %d ms", ndx, ads.size(), SystemClock.elapsedRealtime() - requestedAtMs[group]);

            // withAds replaced this group's durations, so they are set again on the state.
            update(withAds(state, group, ads).withAdDurationsUs(durationsUs));
        }
    }

    @Override
    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(this);
        }

        this.player = player;

        if (player != null) {
            player.addListener(this);
        }
    }

    /**
     * The schedule that was pending; dropped if none is pending.
     */
    public void setSchedule(DuneAds ads) {
        // Only a pending schedule can be replaced.
        if (released || !this.ads.pending) {
            info("schedule dropped");
            return;
        }

        takeAds(ads);
        info("schedule: %d break(s)", breakCount);

        boolean inAd = hasPreRoll();
        if (inAd != inAdPeriod) {
            inAdPeriod = inAd;

            if (adPeriodListener != null) {
                adPeriodListener.run();
            }
        }

        // start found the schedule pending and built no state, so it is built now.
        if (eventListener != null) // The start is already over.
            startState();
    }

    /**
     * @param ms where the content starts
     */
    public void setStartPositionMs(long ms) {
        startPositionMs = ms;
    }

    public void setStateListener(Runnable listener) {
        stateListener = listener;
    }

    @Override
    public void setSupportedContentTypes(int... types) {

    }

    /**
     * Skips the ad that is playing once its skip offset is reached.
     * @return true if it was skipped
     */
    public boolean skipAd() {
        if (player == null || !player.isPlayingAd())
            return false;

        int group = player.getCurrentAdGroupIndex();
        int index = player.getCurrentAdIndexInAdGroup();

        DuneAds.Ad ad = adOf(group, index);
        if (ad == null || ad.skipOffset < 0 || !isOpen(group, index)
                || player.getCurrentPosition() < (long)(ad.skipOffset * 1000.0))
            return false;

        info("ad %d/%d skipped", group, index);
        ad.fire("skip", 0);

        update(state.withSkippedAd(group, index));
        checkBreakDone(group);

        return true;
    }

    @Override
    public void start(AdsMediaSource adMediaSource, DataSpec adTagDataSpec,
                      Object adsId, AdViewProvider adViewProvider, AdsLoader.EventListener eventListener) {
        this.eventListener = eventListener;
        this.adsId = adsId;

        // With a pending schedule nothing is given to the player until setSchedule.
        if (ads.pending) {
            info("start: the schedule to come");
        } else {
            startState();
        }
    }

    @Override
    public void stop(AdsMediaSource adMediaSource, AdsLoader.EventListener eventListener) {
        // The checks stop here but start again on the next startState, unless released.
        this.eventListener = null;

        checking = false;
        handler.removeCallbacks(check);
    }

    /**
     * {@link Player.Listener}: an ad that ends the playback has played.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        // The last ad that ends the playback brings no discontinuity, so its end is caught here.
        if (state == Player.STATE_ENDED && player != null && player.isPlayingAd()) {
            adEnded(player.getCurrentAdGroupIndex(), player.getCurrentAdIndexInAdGroup());
        }
    }

    /**
     * {@link Player.Listener}: an ad was left, played to its end or otherwise.
     */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                        Player.PositionInfo position, int reason) {
        int adGroup = oldPosition.adGroupIndex, index = oldPosition.adIndexInAdGroup;

        // Only leaving an ad is of interest; a move within the same ad is ignored.
        if (adGroup == C.INDEX_UNSET
                || adGroup == position.adGroupIndex && index == position.adIndexInAdGroup)
            return;

        // An automatic transition means the ad played through. A seek or other reason counts the
        // ad as skipped if it was still open.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            adEnded(adGroup, index);
        } else if (isOpen(adGroup, index)) {
            info("ad %d/%d left, reason %d", adGroup, index, reason);

            update(state.withSkippedAd(adGroup, index));
            checkBreakDone(adGroup);
        }
    }
}
