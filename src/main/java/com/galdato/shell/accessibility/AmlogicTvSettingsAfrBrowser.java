/*
 * Switches the TV's display output mode by driving the system display settings app through
 * accessibility events. It opens the settings activity, clicks into the resolution page, reads the
 * current mode, scans the mode list and clicks the target mode, confirms the dialog, then presses
 * back until the settings app is gone. Requests come in through queueRequest and
 * startAccessibility, and the int afrState is advanced by window-content events passed from
 * onAccessibilityEvent to doAfrStateMachineStep. The Listener picks the target from the scanned
 * modes and is told each outcome. The static package and activity names are resolved once, and
 * timers started with startGuard end a stuck run via onGuard.
 */
package com.galdato.shell.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.accessibility.AfrController.Request;
import com.galdato.shell.accessibility.Utils.NodePattern;
import com.galdato.shell.afr.VideoMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One instance serves a run of requests: a current one being worked on and at most one pending
 * one, which replaces any earlier pending request.
 */
public class AmlogicTvSettingsAfrBrowser extends AccessibilityComponent {
    /**
     * Initial guard started in startAccessibility before the settings app is launched.
     */
    private static final int AFR_GUARD_DELAY_MS = 5000;
    private static String TAG = "galdato.AmlogicTvSettingsAfrBrowser";
    /**
     * Guard started by doCompleteCurrentRequest once a mode change is about to be clicked.
     */
    private int AFR_GUARD_MODE_CHANGE_DELAY_MS = 3000;
    /**
     * Guard started by doCompleteCurrentRequest as soon as the listener accepts the scanned modes.
     */
    private int AFR_GUARD_CLOSE_DELAY_MS = 1000;

    /**
     * Delays before the dimmer is hidden in onAfrDone; both are 500 ms, so the final guard there
     * is 750 ms either way.
     */
    private int HIDE_DIMMER_SCREEN_MODE_CHANGE_DELAY_MS = 500;
    private int HIDE_DIMMER_SCREEN_CLOSE_DELAY_MS = 500;



    /**
     * States of the settings walk; the gaps in the numbering carry no meaning in this code, while
     * NONE means not started and DONE means finished.
     */
    protected static final int AFR_STATE_NONE = 0;
    /**
     * Settings was already on screen, so back presses run until it is left, and then it is
     * launched fresh.
     */
    protected static final int AFR_STATE_CLOSE_TO_LAUNCH = 1;
    protected static final int AFR_STATE_SETTINGS_LAUNCHED = 2;
    protected static final int AFR_STATE_SCREEN_RESOLUTION_ENTERED = 3;
    protected static final int AFR_STATE_DISPLAY_MODES_ENTERED = 5;
    protected static final int AFR_STATE_DISPLAY_MODE_CHANGED = 7;
    protected static final int AFR_STATE_CLOSE = 99;
    protected static final int AFR_STATE_DONE = 100;

    /**
     * Set before probing for the settings activity, so the probe runs at most once per process
     * even when it finds nothing or throws.
     */
    static boolean staticsInitialized = false;
    /**
     * Both names stay null when neither known settings activity exists; every later use besides
     * supportsAfrAr assumes they are set.
     */
    static String displaySettingsPackageName = null;
    static String displaySettingsActivityName = null;

    /**
     * Built on first launch and reused for every relaunch.
     */
    Intent startDisplaySettingsActivityIntent = null;
    Listener listener;
    /**
     * Mode read from the resolution page summary, with its fps possibly rewritten to the platform
     * rate in processCurrentRequest.
     */
    VideoMode currentVideoMode=null;

    /**
     * Updated both from the top window in performRequest and doBack and from the package of each
     * content event.
     */
    int insideSettingsView  = -1; // -1: unknown, 0: no, 1: yes;
    Request pendingRequest  = null;
    Request currentRequest  = null;
    boolean modeChanged     = false;
    /**
     * Pattern lists for checkStage: V1 is used when the list node is a RecyclerView root, V2 when
     * the node is a FrameLayout.
     */
    ArrayList<Pair<NodePattern, Integer>> patternsV1;
    ArrayList<Pair<NodePattern, Integer>> patternsV2;

    /**
     * -1 means not waiting; after the mode click it counts content events that arrived without the
     * confirmation dialog's OK button.
     */
    int waitingForDialog    = -1;

    int afrState            = AFR_STATE_NONE;
    /**
     * Back presses still needed to leave settings: 0 none, a positive count from doClose, or -1
     * for pressing until the settings app is no longer on top.
     */
    int settingsLevel       = 0;
    /**
     * Ticks of the back loop at level 0 while settings is still on top; every third tick presses
     * back again.
     */
    int settingsGuard       = 0;


    static final int AMLOGIC_SETTING_RESOLUTION_GROUP_SD  = 0;
    static final int AMLOGIC_SETTING_RESOLUTION_GROUP_HD  = 1;
    static final int AMLOGIC_SETTING_RESOLUTION_GROUP_UHD = 2;
    static final int AMLOGIC_SETTING_RESOLUTION_GROUP_8K  = 3;

    /**
     * Maps a mode to the settings app's resolution grouping by height alone: 4320 gives 8K,
     * exactly 2160 gives UHD, 576 or less gives SD, and anything between, such as 720 or 1080,
     * gives HD.
     */
    public static int getAmlogicSettingsResolutionGroup(VideoMode m) {
        if(m.height > 2160)
            return AMLOGIC_SETTING_RESOLUTION_GROUP_8K;
        if(m.height >= 2160)
            return AMLOGIC_SETTING_RESOLUTION_GROUP_UHD;
        if(m.height <= 576)
            return AMLOGIC_SETTING_RESOLUTION_GROUP_SD;
        return AMLOGIC_SETTING_RESOLUTION_GROUP_HD;
    }


    /**
     * The constructor only stores the request for later; nothing runs until startAccessibility
     * takes it.
     */
    public AmlogicTvSettingsAfrBrowser(AfrService _service, Handler _handler, Request pendingRequest, Listener listener) {
        super("atsbrowser", TAG, _service, _handler);
        this.pendingRequest = pendingRequest;
        this.listener = listener;
        initStatics(getApplicationContext());
        initParrerns();
    }

    /**
     * Used for logging only; unknown values map to "unknown".
     */
    public static String afrStateToString(int action) {
        switch (action) {
            case AFR_STATE_NONE:              return "none";
            case AFR_STATE_SETTINGS_LAUNCHED: return "lunched";
            case AFR_STATE_CLOSE_TO_LAUNCH:   return "close_to_lunch";
            case AFR_STATE_SCREEN_RESOLUTION_ENTERED: return "resolution_entered";
            case AFR_STATE_DISPLAY_MODES_ENTERED: return "modes_entered";
            case AFR_STATE_DISPLAY_MODE_CHANGED:  return "mode_changed";
            case AFR_STATE_CLOSE:             return "close";
            case AFR_STATE_DONE:              return "done";

            default: return "unknown";
        }
    }


    /**
     * Resolves which settings activity to drive, preferring the first known one. Initialization is
     * serialized on a class lock so concurrent callers probe only once.
     */
    private static void initStatics(Context c_) {
        synchronized (AmlogicTvSettingsAfrController.class) {
            if (staticsInitialized == false) {
                staticsInitialized = true;
                try {
                    if(Utils.hasActivity(c_, "com.android.tv.settings", "com.android.tv.settings.device.displaysound.DisplaySoundActivity")) {
                        displaySettingsPackageName  = "com.android.tv.settings";
                        displaySettingsActivityName = "com.android.tv.settings.device.displaysound.DisplaySoundActivity";
                    } else if(Utils.hasActivity(c_, "com.droidlogic.tv.settings", "com.droidlogic.tv.settings.display.outputmode.OutputmodeActivity")) {
                        displaySettingsPackageName  = "com.droidlogic.tv.settings";
                        displaySettingsActivityName = "com.droidlogic.tv.settings.display.outputmode.OutputmodeActivity";
                    } else
                        return;

                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Either starts a fresh walk or folds the request into the one already running. The
     * precondition is that the settings package name has been resolved.
     */
    private void performRequest(Request request) {
        info("performRequest: %s %s", afrStateToString(afrState), request);

        String fgApp = getTopWindowPackageName();
        insideSettingsView = displaySettingsPackageName.equals(fgApp) ? 1 : 0;

        // Stored first so that the early return below leaves the request pending for
        // takePendingRequest after the OK click.
        pendingRequest = request;
        if (afrState == AFR_STATE_DISPLAY_MODE_CHANGED) {
            info("performRequest: waiting for OK, request pended");
            return;
        }

        // A walk starts from the beginning when nothing is running or when no mode list has been
        // scanned yet.
        if (AFR_STATE_NONE == afrState || availableModes.size() == 0) {
            currentRequest = request;
            modeChanged = false;
            pendingRequest = null;
            // If settings is already showing, the app is backed out of completely (level -1) and
            // relaunched once it is left, so the walk starts at the top page.
            if (1 == insideSettingsView) {
                setAfrState(AFR_STATE_CLOSE_TO_LAUNCH);
                settingsLevel = -1;
                doBack();
            } else if(startDisplaySettingsActivity()) {
                setAfrState(AFR_STATE_SETTINGS_LAUNCHED);
                settingsLevel = 0;
            } else
                onAfrDone();
        } else {
            currentRequest = request;
            modeChanged = false;
            pendingRequest = null;
            // While backing out after a finished request, leaving settings now triggers a relaunch
            // instead of ending the run.
            if (AFR_STATE_CLOSE == afrState) {
                info("performRequest: relaunch settings on close");
                setAfrState(AFR_STATE_CLOSE_TO_LAUNCH);
            } else
                info("performRequest: continue as current: %s", afrStateToString(afrState));
        }
    }

    /**
     * Returns false instead of throwing when the activity cannot be started, so callers can end
     * the run.
     */
    private boolean startDisplaySettingsActivity() {
        if (startDisplaySettingsActivityIntent == null) {
            Intent intent = new Intent();
            intent.setClassName(displaySettingsPackageName, displaySettingsActivityName);
            // Below API 30 the flag set also includes REORDER_TO_FRONT; from 30 on only NEW_TASK
            // is used.
            if (Build.VERSION.SDK_INT < 30)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            else
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startDisplaySettingsActivityIntent = intent;
        }
        try {
            // Started from the application context, which is why NEW_TASK is always set.
            getApplicationContext().startActivity(startDisplaySettingsActivityIntent);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True only when one of the known settings activities was found.
     */
    public static boolean supportsAfrAr(Context c_) {
        initStatics(c_);
        return displaySettingsPackageName != null && displaySettingsActivityName != null;
    }

    /**
     * Describes the view-tree shape of each settings page by class names and optional view ids,
     * each paired with the stage that shape indicates. Both lists hold one entry per stage, in the
     * order launched, resolution page, mode list, which checkStage relies on.
     */
    public void initParrerns() {
        patternsV1 = new ArrayList<>();
        patternsV2 = new ArrayList<>();

        // Top settings page shape.
        NodePattern pOutputMode = new NodePattern("androidx.recyclerview.widget.RecyclerView");
        pOutputMode.addChild(new NodePattern("android.widget.FrameLayout"));
        pOutputMode.addChild(new NodePattern("android.widget.LinearLayout"));
        patternsV1.add(new Pair<>(pOutputMode, AFR_STATE_SETTINGS_LAUNCHED));
        patternsV2.add(new Pair<>(pOutputMode, AFR_STATE_SETTINGS_LAUNCHED));

        // Resolution page shape: a switch row followed by a row with title and summary, which the
        // summary reader in findDisplayModeClickable depends on.
        NodePattern pSettingsMenu = new NodePattern("androidx.recyclerview.widget.RecyclerView");
        NodePattern pAfdButton = pSettingsMenu.addChild(new NodePattern("android.widget.LinearLayout"));
        pAfdButton.addChild(new NodePattern("android.widget.TextView"));
        pAfdButton.addChild(new NodePattern("android.widget.TextView"));
        pAfdButton.addChild(new NodePattern("android.widget.Switch", "android:id/switch_widget"));
        NodePattern pResolutionButton = pSettingsMenu.addChild(new NodePattern("android.widget.LinearLayout"));
        pResolutionButton.addChild(new NodePattern("android.widget.TextView", "android:id/title"));
        pResolutionButton.addChild(new NodePattern("android.widget.TextView", "android:id/summary"));
        patternsV1.add(new Pair<>(pSettingsMenu, AFR_STATE_SCREEN_RESOLUTION_ENTERED));
        patternsV2.add(new Pair<>(pSettingsMenu, AFR_STATE_SCREEN_RESOLUTION_ENTERED));

        // Mode list as a plain list of radio button rows.
        NodePattern pList = new NodePattern("androidx.recyclerview.widget.RecyclerView");
        NodePattern pListItem = pList.addChild(new NodePattern("android.widget.LinearLayout"));
        pListItem.addChild(new NodePattern("android.widget.RadioButton", "android:id/checkbox"));
        pListItem.addChild(new NodePattern("android.widget.TextView", "android:id/title"));
        patternsV1.add(new Pair<>(pList, AFR_STATE_DISPLAY_MODES_ENTERED));

        // Mode list nested in a frame with a heading, for settings layouts whose list root is a
        // FrameLayout.
        NodePattern pFrame = new NodePattern("android.widget.FrameLayout");
        patternsV2.add(new Pair<>(pFrame, AFR_STATE_DISPLAY_MODES_ENTERED));
        pFrame.addChild(new NodePattern("android.widget.TextView"));
        NodePattern pSubList = pFrame.addChild(new NodePattern("androidx.recyclerview.widget.RecyclerView"));
        NodePattern pSubListItem = pSubList.addChild(new NodePattern("android.widget.LinearLayout"));
        pSubListItem.addChild(new NodePattern("android.widget.RadioButton", "android:id/checkbox"));
        pSubListItem.addChild(new NodePattern("android.widget.TextView", "android:id/title"));
    }

    /**
     * Returns -1 when the stage is not one that can be checked, 0 when no known page shape
     * matches, or else the matched stage.
     */
    public int checkStage(AccessibilityNodeInfo node, int stage) {
        if (stage != AFR_STATE_SCREEN_RESOLUTION_ENTERED && stage != AFR_STATE_DISPLAY_MODES_ENTERED && stage != AFR_STATE_SETTINGS_LAUNCHED)
            return -1;

        ArrayList<Pair<NodePattern, Integer>> patterns_ = patternsV1;
        if ("android.widget.FrameLayout".equals(node.getClassName()))
            patterns_ = patternsV2;

        // Defensive check before the patterns are built.
        if (patterns_ == null)
            return -1;

        // Finds the pattern for the expected stage; the walk below starts there and moves backward
        // with wrap-around, so the expected page is tried first. In V1, expecting
        // DISPLAY_MODES_ENTERED tries indexes 2, 1 and 0, while expecting SETTINGS_LAUNCHED tries
        // 0, then wraps to 2 and 1.
        int i = 0;
        for (; i < patterns_.size(); i++)
            if (stage == patterns_.get(i).second)
                break;
        for (int c = 0; c < patterns_.size(); c++, i--) {
            if (i < 0)
                i = patterns_.size() - 1;

            if (patterns_.get(i).first.match(node))
                return patterns_.get(i).second;
        }
        return 0;
    }

    /**
     * Returns false only when the page matches no known shape. A recognized page that differs from
     * afrState overwrites the state directly, without setAfrState.
     */
    public boolean correctStage(AccessibilityNodeInfo node) {
        int realStage = checkStage(node, afrState);
        if (realStage < 0)
            return true;
        if (realStage == 0) {
            info("incorrect state");
            return false;
        }
        if(afrState != realStage) {
            info("fixup state %s -> %s", afrStateToString(afrState), afrStateToString(realStage));
            afrState = realStage;
        }
        return true;
    }

    /**
     * Hands the scanned modes to the listener, which sets targetMode on the request. Returns the
     * mode still to be clicked, or null when there is nothing to click: listener refusal, no
     * target, request already processed, or target already current.
     */
    public VideoMode doCompleteCurrentRequest(boolean finished) {
        if (!listener.completeRequest(this, currentRequest, currentVideoMode, this.toVideoModeArray(availableModes), finished))
            return null;

        // A short guard is started as soon as the listener accepts, so the run ends even if
        // nothing else happens.
        startGuard(AFR_GUARD_CLOSE_DELAY_MS);

        if (currentRequest.targetMode == null) {
            if (currentRequest.isError())
                info("processCurrentRequest: cannot complete filter request");
            return null;
        }
        if (currentRequest.isProcessed())
            return null;

        // The request counts as succeeded without any click when the target already equals the
        // mode read from the resolution page.
        if (currentRequest.targetMode.match(currentVideoMode)) {
            info("processCurrentRequest: already selected mode");
            currentRequest.setOK();
            return null;
        } else
            startGuard(AFR_GUARD_MODE_CHANGE_DELAY_MS);
        return currentRequest.targetMode;
    }

    /**
     * Scanned modes keyed by mode.toString(), so the same mode seen on several scroll passes is
     * stored once.
     */
    HashMap<String, VideoModeRecord> availableModes = new HashMap<>();

    /**
     * A parsed mode with the clickable node it came from; the node may be null and goes stale
     * after scrolling.
     */
    public static class VideoModeRecord {
        VideoMode              mode;
        AccessibilityNodeInfo  node;
        int                    index;

        public VideoModeRecord(VideoMode _mode, AccessibilityNodeInfo _node) {
            mode = _mode;
            node = _node;
            // -1 marks a record built without a position in the scanned list.
            index = -1;
        }

        public VideoModeRecord(VideoMode _mode, AccessibilityNodeInfo _node, int _index) {
            mode = _mode;
            node = _node;
            index = _index;
        }

        @Override
        public String toString() { return mode.toString();}
    }

    /**
     * Picks the first clickable entry on the top settings page whose title is missing or does not
     * mention HDR.
     */
    public AccessibilityNodeInfo findScreenResolutionClickable(AccessibilityNodeInfo mainNode) {
        if (isDebug())
            info("findScreenResolutionClickable: size: %d", mainNode.getChildCount());

        for (int i = 0; i < mainNode.getChildCount(); i++) {
            AccessibilityNodeInfo n = mainNode.getChild(i);
            AccessibilityNodeInfo c = Utils.getNodeClickable(n, false);
            String title = Utils.getNodeTitle(n);
            if (isDebug())
                info("Title[%d]: '%s' %sclickable", i, title, c == null ? "not " : "");
            if (c != null && (title == null || title.contains("HDR") == false))
                return c;
        }
        return null;
    }

    /**
     * Reads the current mode from the summary text of the first three entries of the resolution
     * page. It may return a record with a null node when the row holding the mode is not
     * clickable; the caller checks for this.
     */
    public VideoModeRecord findDisplayModeClickable(AccessibilityNodeInfo mainNode) {
        if (isDebug())
            info("findDisplayModeClickable: size: %d", mainNode.getChildCount());

        for (int i = 0; i < mainNode.getChildCount(); i++) {
            AccessibilityNodeInfo n = mainNode.getChild(i);
            AccessibilityNodeInfo c = Utils.getNodeClickable(n, false);
            String summary = Utils.getNodeSummary(n);
            if (isDebug())
                info("Summary[%d]: '%s' %sclickable", i, summary, c == null ? "not " : "");

            VideoMode mode = VideoMode.parseAmlogic(summary);
            if (mode != null)
                return new VideoModeRecord(mode, c);

            // Only entries 0 to 2 are examined.
            if(i >= 2)
                break;
        }
        return null;
    }

    /**
     * Scrolls through the mode list to find the clickable node for the mode to select, collecting
     * every mode seen along the way. The result is a record to click, or null when the request
     * ended without a click. The outer loop has no exit condition and ends only through a return.
     */
    public VideoModeRecord processCurrentRequest(AccessibilityNodeInfo mainNode) {
        if (currentVideoMode == null || currentRequest == null ||
                (currentRequest.mode == null && currentRequest.filter == null))
        {
            info("processCurrentRequest: unexpected state");
            return null;
        }
        if (isDebug())
            info("processCurrentRequest: %s modes: %d", currentRequest, availableModes.size());

        // The node is refreshed so that its children reflect the current screen.
        mainNode.refresh();

        // Platform rate info is shared statically and computed from the first mode list seen. Once
        // it is known, the current mode's fps is converted to the same convention that parsed list
        // entries use, so match compares like with like.
        if (VideoMode.ratesInfo == 0) {
            if (updateAvailableModesRatesInfo(mainNode) == false) {
                info("processCurrentRequest: Cannot determine platform rates");
                Utils.dumpNode(TAG, "", mainNode);
                return null;
            } else if (currentVideoMode != null)
                currentVideoMode.fps = VideoMode.platformFps(currentVideoMode.fps);
        }

        // A request naming an exact mode is matched during scanning; otherwise lookFor stays null
        // until the listener picks a target.
        VideoMode lookFor = currentRequest.mode;

        HashMap<String, VideoModeRecord> updatedAvailableModes = new HashMap<>();
        // A filter asking for current-resolution modes lets the scan stop early, at the first mode
        // of a lower resolution group than the current one.
        boolean getCurrentResolutionModes = currentRequest.filter != null && currentRequest.filter.currentResolutionModes;
        int actionScrollDirection = AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
        int resolutionGroup = AmlogicTvSettingsAfrBrowser.getAmlogicSettingsResolutionGroup(currentVideoMode);

        for(int stuck = 0, prevSz = 0; ; ) {
            prevSz = updatedAvailableModes.size();

            // Nodes from the previous pass are dropped because scrolling invalidates them; only
            // entries seen again in this pass get a fresh node.
            Iterator<VideoModeRecord> it = updatedAvailableModes.values().iterator();
            while (it.hasNext())
                it.next().node = null;

            for (int i = 0; i < mainNode.getChildCount(); i++) {
                AccessibilityNodeInfo n = mainNode.getChild(i);
                if(n == null)
                    continue;

                AccessibilityNodeInfo c = Utils.getNodeClickable(n, false);
                String title = Utils.getNodeTitle(n);
                if (isDebug())
                    info("Title[%d]: '%s' %sclickable modes:%d", i, title, c == null ? "not " : "", updatedAvailableModes.size());

                if (c != null) {
                    VideoMode mode = VideoMode.parseAmlogic(title);
                    if (mode != null) {
                        if (lookFor != null && lookFor.match(mode))
                            return new VideoModeRecord(mode, c);

                        // A lower-group mode was reached, so the collection so far is handed to
                        // the listener without waiting for the end of the list. If a target comes
                        // back, the scan restarts with an empty map and scrolls backward to find
                        // it.
                        if (getCurrentResolutionModes && AmlogicTvSettingsAfrBrowser.getAmlogicSettingsResolutionGroup(mode) < resolutionGroup) {
                            this.availableModes = updatedAvailableModes;
                            updatedAvailableModes = new HashMap<>();

                            if ((lookFor = doCompleteCurrentRequest(false)) == null)
                                return null;

                            info("processCurrentRequest: target: %s availableModes %d", currentRequest.targetMode, this.availableModes.size());
                            // rescan the list from the start, scrolling back
                            i = -1;
                            stuck = 0;
                            actionScrollDirection = AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
                            getCurrentResolutionModes = false;
                        } else {
                            // The index records the order in which the mode was first collected in
                            // this pass series.
                            VideoModeRecord r = new VideoModeRecord(mode, c, updatedAvailableModes.size());
                            updatedAvailableModes.put(mode.toString(), r);
                        }
                    }
                }
            }
            // Scrolls one more step than there are visible children, then refreshes the list and
            // each child so that the next pass reads the new page.
            for (int i = 0; i < mainNode.getChildCount() + 1; i++)
                mainNode.performAction(actionScrollDirection);
            mainNode.refresh();
            for (int i = 0; i < mainNode.getChildCount(); i++)
                mainNode.getChild(i).refresh();


            // No new mode after a scroll counts as one stuck pass; three stuck passes in a row are
            // taken as the end of the list.
            if (prevSz == updatedAvailableModes.size()) {
                stuck++;
                if (stuck >= 3) {
                    if(lookFor != null) {
                        info("processCurrentRequest: mode not found: %s size %d", lookFor, prevSz);

                        // A target that is still missing after the backward scan ends the request
                        // with null.
                        if (actionScrollDirection == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
                            return null;
                    }

                    // End of list on the forward pass: all modes are handed over as the final set,
                    // and the target returned by the listener is searched for while scrolling
                    // backward.
                    this.availableModes = updatedAvailableModes;
                    updatedAvailableModes = new HashMap<>();

                    if ((lookFor = doCompleteCurrentRequest(true)) == null)
                        return null;

                    info("processCurrentRequest: target: %s", lookFor);
                    actionScrollDirection = AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
                    getCurrentResolutionModes = false;
                    stuck = 0;
                }
            } else
                stuck = 0;

            if (isDebug())
                info("processCurrentRequest: updated: %d", updatedAvailableModes.size());
        }
    }

    /**
     * Order follows HashMap iteration, not the order in which the modes appear in the settings
     * list.
     */
    public VideoMode[] toVideoModeArray(HashMap<String, VideoModeRecord> modes) {
        if (modes == null)
            return new VideoMode[0];

        VideoMode modeList[] = new VideoMode[modes.size()];
        int i = 0;
        Collection<VideoModeRecord> recs = modes.values();
        for (Iterator<VideoModeRecord> it = recs.iterator(); it.hasNext(); i++)
            modeList[i] = it.next().mode;
        return modeList;
    }

    /**
     * Sets bits in the static VideoMode.ratesInfo from the fps values of the listed modes: 23, 29
     * or 59 set bit 1, and 24, 30 or 60 set bit 2. Bits are ORed into the existing value.
     */
    public boolean updateAvailableModesRatesInfo(AccessibilityNodeInfo mainNode) {
        info("updateAvailableModesRatesInfo");

        int modeCount = 0;
        for (int i = 0; i < mainNode.getChildCount(); i++) {
            AccessibilityNodeInfo n = mainNode.getChild(i);
            n.refresh();
            AccessibilityNodeInfo c = Utils.getNodeClickable(n, false);
            String title = Utils.getNodeTitle(n);
            if (isDebug())
                info("Title[%d]: '%s' %sclickable", i, title, c == null ? "not " : "");

            if (c != null) {
                VideoMode mode = VideoMode.parseAmlogic(title);
                if (mode != null) {
                    switch(mode.fps) {
                    case 23:
                    case 29:
                    case 59:
                        VideoMode.ratesInfo |= 1;
                        break;
                    case 24:
                    case 30:
                    case 60:
                        VideoMode.ratesInfo |= 2;
                        break;
                    }
                    modeCount++;
                }
            }
        }
        // Two or fewer parsable modes are too few to judge, so the info is reset to 0 and the
        // method reports failure.
        if(modeCount <= 2)
            VideoMode.ratesInfo = 0;

        info("updateAvailableModesRatesInfo: %d", VideoMode.ratesInfo);
        return VideoMode.ratesInfo != 0;
    }


    /**
     * completeRequest decides the target from the scanned modes; returning false stops the click.
     * requestPerformed reports the end of each current and pending request.
     */
    public interface Listener {
        boolean completeRequest(AmlogicTvSettingsAfrBrowser braowser, Request request, VideoMode currentVideoMode, VideoMode[] availableModes, boolean finished);
        void requestPerformed(AmlogicTvSettingsAfrBrowser braowser, Request request, boolean modeChanged);
    }

    @Override
    public String[] getAccessibilityPackages(Intent intent) {
        return new String[]{displaySettingsPackageName};
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            return;
        if (event.getPackageName() == null)
            return;

        String packageName = String.valueOf(event.getPackageName());

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            int isNew = packageName.equals(displaySettingsPackageName) ? 1 : 0;
            if (insideSettingsView != isNew) {
                info("%s settings view%s%s%s window: %s", isNew == 1 ? "Enter" : "Left", isNew == 1 ? " " : "", isNew == 1 ? "" : packageName, isNew == 1 ? "," : "", getTopWindowPackageName());
                insideSettingsView = isNew;
            }
        }


        // With no run in progress, only the inside or outside tracking above is kept.
        if (afrState == AFR_STATE_NONE)
            return;

        // Settings is not showing: right after launch the activity may not be up yet, so this is
        // ignored. While closing to relaunch, it is launched again; in any other state the run is
        // finished.
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && insideSettingsView == 0) {
            if (afrState == AFR_STATE_SETTINGS_LAUNCHED)
                return;
            if(afrState == AFR_STATE_CLOSE_TO_LAUNCH && startDisplaySettingsActivity()) {
                setAfrState(AFR_STATE_SETTINGS_LAUNCHED);
                settingsLevel = 0;
            } else
                onAfrDone();
            return;
        }

        // In CLOSE the back-press loop in doBack drives progress, so events are not fed to the
        // step function. Errors in a step are logged and the event is dropped.
        if (packageName.equals(displaySettingsPackageName) && insideSettingsView == 1 && afrState != AFR_STATE_CLOSE) {
            try {
                doAfrStateMachineStep(event);
            } catch (Throwable t) {
                Log.e(TAG, "doAfrStateMachineStep error", t);
            }
        }
    }

    /**
     * Handles one content event for the current stage: it locates the settings list (or, after a
     * mode click, the dialog's OK button) under the event source, checks the page against the
     * expected stage, and performs the click for that stage.
     */
    public void doAfrStateMachineStep(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source == null)
            return;
        source.refresh();

        String id = null;
        String id_alt = null;

        if (afrState == AFR_STATE_CLOSE) {
        } else if (afrState == AFR_STATE_DISPLAY_MODE_CHANGED) {
            id = displaySettingsPackageName + ":id/dialog_ok";
            String[] cancelIds = new String[] { displaySettingsPackageName + ":id/dialog_cancel", "android:id/button2" };
            AccessibilityNodeInfo found = null;
            for (int i = 0; i < cancelIds.length; i++) {
                if (cancelIds[i].equals(source.getViewIdResourceName())) {
                    found = source.getParent();
                    if (isDebug())
                        info("Cancel button is active");
                    break;
                }
            }
            if (found == null) {
                String[] detailsIds = new String[]{displaySettingsPackageName + ":id/dialog_content", displaySettingsPackageName + ":id/dialog_title"};
                for (int i = 0; i < detailsIds.length; i++) {
                    if (detailsIds[i].equals(source.getViewIdResourceName())) {
                        found = source.getParent();
                        break;
                    }
                }
            }
            source = found != null ? found : source;
            // The generic positive button id is tried when the settings-specific OK id finds
            // nothing.
            id_alt = "android:id/button1";
        } else
            id = displaySettingsPackageName + ":id/list";


        List<AccessibilityNodeInfo> list = null;
        if (id != null) {
            if (isDebug()) {
                info("Using id: '%s'", id);
                if (id_alt != null)
                    info("Using id_alt: '%s'", id_alt);
            }

            list = source.findAccessibilityNodeInfosByViewId(id);
            if ((list == null || list.isEmpty()) && id_alt != null) {
                list = source.findAccessibilityNodeInfosByViewId(id_alt);
                if (list != null && !list.isEmpty())
                    id = id_alt;
            }
        }

        if (isDebug())
            info("%s class: %s text:'%s' id:%s clkb:%b child:%d id/list:%s %s parent",
                    afrStateToString(afrState), source.getClassName(), source.getText(), source.getViewIdResourceName(),
                    source.isClickable(), source.getChildCount(), list == null ? "<null>" : list.isEmpty() ? "empty" : ("" + list.size()),
                    source.getParent() == null ? "no" : "with"
            );

        if (afrState != AFR_STATE_CLOSE) {
            // No list or button in this event: while waiting for the dialog this is counted and
            // only logged once, and if the screen no longer looks like the mode list the tree is
            // dumped. For other stages the event is ignored after a dump.
            if (list == null || list.isEmpty()) {
                if (afrState != AFR_STATE_DISPLAY_MODE_CHANGED || waitingForDialog == -1)
                    info("%s: %s, ignored, id=%s %d", afrStateToString(afrState), afrState == AFR_STATE_DISPLAY_MODE_CHANGED ? "waiting for dialog" : "Invalid or unexected view", id, list == null ? -1 : list.size());
                if (afrState == AFR_STATE_DISPLAY_MODE_CHANGED) {
                    waitingForDialog++;
                    int cs = checkStage(source, AFR_STATE_DISPLAY_MODES_ENTERED);
                    if (cs != AFR_STATE_DISPLAY_MODES_ENTERED) {
                        info("we are at stage %s while waiting for dialog", afrStateToString(cs));
                        Utils.dumpNode(TAG, "", source, 8);
                    }
                } else
                    Utils.dumpNode(TAG, "", source, -1);
                return;
            }

            // For the dialog state checkStage returns -1, so only the list stages are checked
            // here.
            if (!correctStage(list.get(0)))
                return;
        }

        switch (afrState) {
            // Top page: click into the resolution entry.
            case AFR_STATE_SETTINGS_LAUNCHED: {
                AccessibilityNodeInfo res = findScreenResolutionClickable(list.get(0));
                if (res != null) {
                    res.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    setAfrState(AFR_STATE_SCREEN_RESOLUTION_ENTERED);
                    return;
                } else
                    info("cannot findScreenResolutionClickable");
            } break;
            // Resolution page: the current mode is read first so that an unneeded visit to the
            // mode list can be skipped.
            case AFR_STATE_SCREEN_RESOLUTION_ENTERED: {
                VideoModeRecord r = findDisplayModeClickable(list.get(0));
                if (r != null) {
                    setCurrentVideoMode(r.mode);
                    if (currentRequest.targetMode != null && currentRequest.targetMode.match(currentVideoMode)) { // don't enter setting page if no reason
                        info("Already selected mode (current)", currentRequest.targetMode);
                        currentRequest.setOK();

                        // If a pending request exists, it becomes current and the code falls
                        // through to open the mode list for it.
                        if (!takePendingRequest()) {
                            doCloseAndBack();
                            return;
                        }
                    }
                    if (r.node == null) {
                        info("cannot click display mode: %s", r.mode);
                        currentRequest.setError();
                        doCloseAndBack();
                        return;
                    }
                    r.node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    setAfrState(AFR_STATE_DISPLAY_MODES_ENTERED);
                    return;
                } else
                    info("cannot findDisplayModeClickable");
            }break;
            // Mode list: the request succeeds without a click when the found row is already
            // checked or the target equals the current mode; otherwise the row is clicked and the
            // confirmation dialog is awaited.
            case AFR_STATE_DISPLAY_MODES_ENTERED:
                VideoModeRecord r = processCurrentRequest(list.get(0));
                if (r == null) {
                    if (!currentRequest.isOK())
                        info("Cannot find node for %s", currentRequest.targetMode);
                } else {
                    AccessibilityNodeInfo rb = Utils.getNodeRadioButton(r.node);
                    if (rb != null && (rb.isSelected() || rb.isChecked())) {
                        info("Already selected mode(selection): %s %b %b", r.mode, rb.isSelected(), rb.isChecked());
                        currentRequest.setOK();
                    } else if (currentRequest.targetMode != null && currentRequest.targetMode.match(currentVideoMode)) {
                        info("Already selected mode (current list)", currentRequest.targetMode);
                        currentRequest.setOK();
                    } else {
                        info("Selecting mode: %s", r.mode);
                        if (r.node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                            setAfrState(AFR_STATE_DISPLAY_MODE_CHANGED);
                            waitingForDialog = -1;
                            return;
                        } else {
                            info("Cannot perform click on %s", r);
                            currentRequest.setError();
                        }
                    }
                }

                // Reached on every outcome except a successful click.
                doBackToResolutionEnteredIfNeededOrClose();
                return;

            // The OK button was found, so it is clicked and the request is recorded as changed.
            case AFR_STATE_DISPLAY_MODE_CHANGED:
                info("OK button clicked wdc: %d", waitingForDialog);
                waitingForDialog = -1;
                list.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                currentRequest.setOK();
                modeChanged = true;
                doBackToResolutionEnteredIfNeededOrClose();
                return;

            default:
                return;
        }
        // Reached only when a stage could not find what it needed to click.
        Utils.dumpNode(TAG, "", source);
    }

    /**
     * A pending request is handled with one back press from the mode list to the resolution page,
     * and the state is set there directly; otherwise settings is exited.
     */
    public void doBackToResolutionEnteredIfNeededOrClose() {
        if (takePendingRequest())
            doBackTo(AFR_STATE_SCREEN_RESOLUTION_ENTERED);
        else
            doCloseAndBack();
    }

    public void doCloseAndBack() {
        doClose();
        doBack();
    }

    /**
     * Sets settingsLevel to the number of back presses needed to leave settings from the current
     * page: 1 from the top page, 2 from the resolution page, 3 from the mode list or dialog.
     * States not listed keep their level.
     */
    public void doClose() {
        if(isDebug() && afrState != AFR_STATE_CLOSE)
            info("doClose: %s", afrStateToString(afrState));

        switch (afrState) {
            case AFR_STATE_SCREEN_RESOLUTION_ENTERED:   settingsLevel = 2; break;
            case AFR_STATE_DISPLAY_MODES_ENTERED:
            case AFR_STATE_DISPLAY_MODE_CHANGED:
                settingsLevel = 3; break;
            case AFR_STATE_SETTINGS_LAUNCHED:
                settingsLevel = 1; break;
            case AFR_STATE_CLOSE:
                return;
        }
        setAfrState(AFR_STATE_CLOSE);
    }

    /**
     * Lets doBack repost itself every 50 ms until settings is left.
     */
    Runnable doBackRunnable = new Runnable() {
        @Override
        public void run() {
            doBack();
        }
    };


    /**
     * One tick of the back-out loop, and the only place where leaving settings is detected during
     * a close. The callback is removed first so that there is never more than one tick queued.
     */
    public void doBack() {
        handler.removeCallbacks(doBackRunnable);
        info("doBack: %s", afrStateToString(afrState));

        String fgApp = getTopWindowPackageName();
        // Once another app is on top, the loop stops: the activity is relaunched when closing to
        // relaunch, and otherwise the run ends.
        if (fgApp != null && !displaySettingsPackageName.equals(fgApp)) {
            if (1 == insideSettingsView) {
                insideSettingsView = 0;
                info("%s settings view %s", "Left", fgApp);
                if(afrState == AFR_STATE_CLOSE_TO_LAUNCH && startDisplaySettingsActivity()) {
                    setAfrState(AFR_STATE_SETTINGS_LAUNCHED);
                    settingsLevel = 0;
                } else
                    onAfrDone();
            }
        } else {
            // Level -1 presses on every tick without counting down; a positive level counts down
            // to 0. From the mode list, three presses follow at 50 ms intervals.
            if (settingsLevel == -1 || settingsLevel >= 1) {
                info("performBack: level %d", settingsLevel);
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                if (settingsLevel >= 1) settingsLevel--;
                settingsGuard = 0;
            } else if (displaySettingsPackageName.equals(fgApp) && ++settingsGuard % 3 == 0) {
                info("performBack: guard %d", settingsGuard);
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            }
            handler.postDelayed(doBackRunnable, 50);
        }
    }

    /**
     * Presses back once and sets the state at once, without waiting to see the resulting page.
     */
    public void doBackTo(int state) {
        info("performBack");
        AccessibilityService service = getService();
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        setAfrState(state);
    }

    /**
     * Reports the current request with its change flag, and any leftover pending request as
     * unchanged, then clears all per-run state. DONE makes acceptRequest refuse further requests.
     */
    public void doFinishRequest() {
        setAfrState(AFR_STATE_DONE);
        Request r;
        if ((r = currentRequest) != null)
            listener.requestPerformed(this, r, modeChanged);

        if ((r = pendingRequest) != null)
            listener.requestPerformed(this, r, false);

        currentRequest = pendingRequest = null;
        modeChanged = false;
        settingsLevel = settingsGuard = 0;
    }

    /**
     * Before the walk starts, the request is only stored for startAccessibility to pick up; later
     * ones go to performRequest.
     */
    public void queueRequest(Request r) {
        info("queueRequest: %s %s", afrStateToString(afrState), r);
        if (afrState == AFR_STATE_NONE)
            pendingRequest = r;
        else
            performRequest(r);
    }

    /**
     * Makes the pending request current, returning false when none is waiting.
     */
    public boolean takePendingRequest() {
        if (pendingRequest != null) {
            info("takePending request: %s %s", afrStateToString(afrState), pendingRequest);
            currentRequest = pendingRequest;
            modeChanged = false;
            pendingRequest = null;
            return true;
        } else
            return false;
    }

    /**
     * Returns true when nothing was running; otherwise it starts backing out and returns false,
     * and the run then ends through doBack.
     */
    public boolean cancelAll() {
        info("cancelAll");
        currentRequest = pendingRequest = null;
        if (afrState == AFR_STATE_NONE)
            return true;

        doCloseAndBack();
        return false;
    }

    /**
     * The request argument is not examined; only a finished run refuses.
     */
    public boolean acceptRequest(Request r) {
        return afrState != AFR_STATE_DONE;
    }

    @Override
    public boolean startAccessibility(Intent intent) {
        info("startAccessibility");
        Request r = pendingRequest;
        pendingRequest = null;
        if (r == null) {
            info("invalid request on start");
            getService().onAccessibilityProcessed(this);
            setAfrState(AFR_STATE_DONE);
            return false;
        }

        // If the first selected screensaver is the top window, one back press dismisses it before
        // settings is launched.
        if (AndroidJavaUtils.isScreenSaverEnabled(getApplicationContext())) {
            ComponentName[] cmpArray = AndroidJavaUtils.getSelectedScreenSaverComponentNames(getApplicationContext());
            if (cmpArray.length > 0 && cmpArray[0].getPackageName().equals(getTopWindowPackageName())) {
                info("disable screensaver: '%s':'%s'", cmpArray[0].getPackageName(), getTopWindowPackageName());
                AccessibilityService service = getService();
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            }
        }
        // The dimmer and mute hide the settings walk and are undone in onAfrDone; the guard ends
        // the run if it stalls.
        showDimmerScreen();
        muteAudio();
        startGuard(AFR_GUARD_DELAY_MS);
        performRequest(r);

        return true;
    }

    public void setCurrentVideoMode(VideoMode mode) {
        info("setCurrentVideoMode: %s", mode);
        currentVideoMode = mode;
    }

    @Override
    public void onGuard() {
        doFinishRequest();
    }

    /**
     * Ends a run. Dimmer, audio and service notification are only touched if a walk was started,
     * and the guard is extended 250 ms past the dimmer delay so that finishing follows it.
     */
    public void onAfrDone() {
        info("onAfrDone: %s", afrStateToString(afrState));
        handler.removeCallbacks(doBackRunnable);

        
        if(afrState != AFR_STATE_NONE) {
            int guardDelay = modeChanged ? 
                HIDE_DIMMER_SCREEN_MODE_CHANGE_DELAY_MS
                : HIDE_DIMMER_SCREEN_CLOSE_DELAY_MS;

            unMuteAudio();
            hideDimmerScreen(guardDelay);
            startGuard(guardDelay + 250);

            getService().onAccessibilityProcessed(this);
        }

        doFinishRequest();
    }

    /**
     * Logs only actual changes.
     */
    public void setAfrState(int newState) {
        if (afrState != newState) {
            info("%s -> %s", afrStateToString(afrState), afrStateToString(newState));
            afrState = newState;
        }
    }

}
