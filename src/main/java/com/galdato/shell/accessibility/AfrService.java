package com.galdato.shell.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import com.galdato.shell.FS;
import com.galdato.shell.R;
import com.galdato.shell.RoConfig;

import java.util.LinkedList;

public class AfrService extends AccessibilityService {
    public final static int WindowManager_LayoutParams_TYPE_APPLICATION_OVERLAY = 2038;
    public final static String INTENT_GALDATO_ACCS_SHOW_DIMMER = "com.galdato.accs.show_dimmer";
    public final static String INTENT_GALDATO_ACCS_HIDE_DIMMER = "com.galdato.accs.hide_dimmer";
    public final static String INTENT_GALDATO_ACCS_DEBUG = "com.galdato.accs.debug";
    public final static String INTENT_GALDATO_ACCS_TRACE = "com.galdato.accs.trace";
    public final static String INTENT_GALDATO_ACCS_RESET = "com.galdato.accs.reset";
    private static final int DIMMER_BACKGROUNG_COLOR = 0xFF000000;
    private static final float DIMMER_ALPHA = 1.0f;
    private static final float DIMMER_ALPHA_DEBUG = 0.6f;
    private static final float DIMMER_ALPHA_TRANSPARENT = 0.0f;
    private static final int GUARD_MIN_DELAY_MS = 1000;
    private static String TAG = "galdato.AccService";
    String[] ACCESIBILITY_DISABLED_PACKAGE_LIST = new String[]{"com.galdato.shell.accessibility.not.existing.package.name"};
    boolean DEBUG = false;
    boolean TRACE = false;
    Handler handler;
    BroadcastReceiver receiver = null;
    DimmerView dimmerView = null;
    WindowManager.LayoutParams dimmerViewLayoutParams = null;
    String dimmerViewType = null;
    boolean unMuteMusic = false;
    boolean unMuteSystem = false;
    Runnable hideDimmerViewRunnable = new Runnable() {
        @Override
        public void run() {
            hideDimmerScreen();
        }
    };
    Runnable guardRunnable = new Runnable() {
        @Override
        public void run() {
            onGuard();
        }
    };
    long guardTime = 0;
    LinkedList<Pair<AccessibilityComponent, Intent>> scheduledComponents = new LinkedList<>();
    Runnable scheduleRunnable = new Runnable() {
        @Override
        public void run() {
            onSchedule();
        }
    };
    LinkedList<ServiceComponent> services = new LinkedList<>();
    AccessibilityComponent activeComponent = null;
    LinkedList<AccessibilityComponent> components = new LinkedList<>();
    private static Callback callback = null;

    private void componentsHandleIntent(Intent intent) {
        AccessibilityComponent component = null;
        int type = -1;
        for (AccessibilityComponent p : components) {
            type = p.getIntentType(intent);
            if (type != -1) {
                component = p;
                break;
            }
        }
        if (type == -1) {
            return;
        }
        if (type == 0) {
            component.handleInfo(intent);
        } else if (activeComponent != null && component != activeComponent) {
            info("busy: %s (used by %s)", component.getId(), activeComponent.getId());
        } else {
            activateComponent(component, intent);
        }
    }

    private void doHideDimmerScreen() {
        info("doHideDimmer");
        WindowManager wm = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        wm.removeView(dimmerView);
    }

    public static boolean doMuteAudio(AudioManager am, int stream) {
        boolean isMuted = true;
        try {
            isMuted = am.isStreamMute(stream);
        } catch (Throwable ex) {
            AfrService.info("Cannot get mute: %d %s", stream, ex);
        }
        if (isMuted) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                am.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);
            } else {
                am.setStreamMute(stream, true);
            }
            return true;
        } catch (Throwable ex) {
            AfrService.info("Cannot unmute: %d %s", stream, ex);
            return false;
        }
    }

    public static void doUnMuteAudio(AudioManager am, int stream) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                am.setStreamMute(stream, false);
            }
        } catch (Throwable ex) {
            AfrService.info("Cannot unmute: %d %s", stream, ex);
        }
    }

    private void enableFilterKeyEvents(boolean enable) {
        AccessibilityServiceInfo info = getServiceInfo();
        boolean wasEnabled = (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) > 0;
        if (wasEnabled != enable) {
            info("enableFilterKeyEvents: %s->%s", wasEnabled ? "enabled" : "disabled", enable ? "enable" : "disable");
            info.flags = enable ? info.flags | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS : info.flags & ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            setServiceInfo(info);
        }
    }

    private void handleDebug(boolean enable) {
        info("handleDebug %b", enable);
        DEBUG = enable;
        dimmerViewLayoutParams.alpha = isDebug() ? DIMMER_ALPHA_DEBUG : DIMMER_ALPHA;
    }

    private void handleHideDimmer() {
        info("handleHideDimmer");
        hideDimmerScreen();
    }

    private void handleReset() {
        info("handleReset");
        for (AccessibilityComponent p : components) {
            p.reset();
        }
        handler.removeCallbacks(hideDimmerViewRunnable);
        handler.removeCallbacks(guardRunnable);
        guardTime = 0;
        hideDimmerScreen();
        unMuteAudio();
        setAccessibilityPackages();
        enableFilterKeyEvents(false);
        activeComponent = null;
    }

    private void handleShowDimmer(Intent intent) {
        info("handleShowDimmer");
        showDimmerScreen(intent.getStringExtra("dimmer_type"));
    }

    private void handleTrace(boolean enable) {
        info("handleTrace %b", enable);
        TRACE = enable;
        enableFilterKeyEvents(TRACE);
    }

    private static void info(String format, Object... params) {
        Log.i(TAG, String.format(format, params));
    }

    private void init() {
        handler = new Handler(Looper.getMainLooper());
        setAccessibilityPackages();
        enableFilterKeyEvents(false);

        components.add(new SystemUiComponent(this, handler));

        components.add(new NodeDumperComponent(this, handler));


        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    info("onReceive: %s", intent);
                    String action = intent.getAction();
                    if (INTENT_GALDATO_ACCS_SHOW_DIMMER.equals(action)) {
                        handleShowDimmer(intent);
                    } else if (INTENT_GALDATO_ACCS_HIDE_DIMMER.equals(action)) {
                        handleHideDimmer();
                    } else if (INTENT_GALDATO_ACCS_DEBUG.equals(action)) {
                        handleDebug(intent.getBooleanExtra("enable", false));
                    } else if (INTENT_GALDATO_ACCS_TRACE.equals(action)) {
                        handleTrace(intent.getBooleanExtra("enable", false));
                    } else if (INTENT_GALDATO_ACCS_RESET.equals(action)) {
                        handleReset();
                    } else {
                        componentsHandleIntent(intent);
                        checkStartComponentIfNeeded();
                    }
                } catch (Throwable th) {
                    Log.e(TAG, "onReceive failed", th);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_GALDATO_ACCS_SHOW_DIMMER);
        filter.addAction(INTENT_GALDATO_ACCS_HIDE_DIMMER);
        filter.addAction(INTENT_GALDATO_ACCS_DEBUG);
        filter.addAction(INTENT_GALDATO_ACCS_TRACE);
        filter.addAction(INTENT_GALDATO_ACCS_RESET);
        for (AccessibilityComponent p : components) {
            p.fillIntentFilter(filter);
        }
        getApplicationContext().registerReceiver(receiver, filter);

        services.add(new AfrServiceImpl(this, handler));

        checkStartComponentIfNeeded();
    }

    public static boolean isConfigured(Context context) {
        try {
            String disabled = "";
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED) == 1) {
                disabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            }
            String[] ds = disabled.split(":");
            if (ds != null) {
                String packageName = RoConfig.getPackageName() + "/" + AfrService.class.getName();
                for (int i = 0; i < ds.length; i++) {
                    if (packageName.equals(ds[i])) {
                        return true;
                    }
                }
            }
        } catch (Throwable th) {
        }
        return false;
    }

    private void onGuard() {
        if (guardTime != 0) {
            guardTime = 0;
            if (activeComponent != null) {
                info("guard: %s", activeComponent.getId());
                activeComponent.onGuard();
            }
            if (isDimmerScreenShown()) {
                info("guard: guard dimmer");
                hideDimmerScreen();
            }
            unMuteAudio();
            deactivateComponent();
        }
    }

    private void setAccessibilityPackages() {
        setAccessibilityPackages(ACCESIBILITY_DISABLED_PACKAGE_LIST);
    }

    private void setAccessibilityPackages(String[] packageNames) {
        AccessibilityServiceInfo info = getServiceInfo();
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        info.packageNames = packageNames;
        setServiceInfo(info);
    }

    public static void setCallback(Callback callback) {
        AfrService.callback = callback;
    }

    public static void setConfigured(Context context) {
        try {
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED) != 1) {
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            }
            String packageName = RoConfig.getPackageName() + "/" + AfrService.class.getName();
            String disabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            String[] ds = disabled != null ? disabled.split(":") : null;
            boolean configured = false;
            if (ds != null) {
                for (int i = 0; i < ds.length; i++) {
                    if (packageName.equals(ds[i])) {
                        configured = true;
                        break;
                    }
                }
            } else {
                disabled = "";
            }
            if (!configured) {
                disabled = disabled.isEmpty() ? packageName : packageName + ":" + disabled;
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, disabled);
            }
        } catch (Throwable th) {
            info("error configuring acc: %s", th);
        }
    }

    private void setDimmerViewType(String type) {
        if (!"splash".equals(type)) {
            type = "";
        }
        if (type.equals(dimmerViewType)) {
            return;
        }
        dimmerViewType = type;
        if ("splash".equals(dimmerViewType)) {
            dimmerView.setBackgroundResource(R.drawable.splash_bg);
        } else {
            dimmerView.setBackgroundColor(DIMMER_BACKGROUNG_COLOR);
        }
    }

    public void activateComponent(AccessibilityComponent component, Intent intent) {
        activeComponent = component;
        info("activate: %s", component.getId());
        setAccessibilityPackages(activeComponent.getAccessibilityPackages(intent));
        if (!activeComponent.startAccessibility(intent)) {
            deactivateComponent();
        } else if (callback != null) {
            info("invoke callback");
            callback.onStartAccessibility(intent);
        }
    }

    public void addView(Context context, View view, ViewGroup.LayoutParams layoutParams, boolean needDelay) {
        if (view != null) {
            if (!view.isAttachedToWindow()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                try {
                    wm.addView(view, layoutParams);
                    if (needDelay) {
                        try {
                            Thread.sleep(250);
                        } catch (Throwable ex) {
                        }
                    }
                } catch (Exception ex) {
                    info("Error adding view: %s", ex);
                }
            }
        }
    }

    public boolean cancelSchedule(AccessibilityComponent component, Intent intent) {
        for (Pair<AccessibilityComponent, Intent> p : scheduledComponents) {
            if (p.first == component && p.second == intent) {
                info("cancelSchedule: %s", component.getId());
                scheduledComponents.remove(p);
                return true;
            }
        }
        return false;
    }

    public void checkStartComponentIfNeeded() {
        if (activeComponent != null) {
            return;
        }
        if (!scheduledComponents.isEmpty()) {
            handler.removeCallbacks(scheduleRunnable);
            handler.postDelayed(scheduleRunnable, 10);
            return;
        }
    }

    public void deactivateComponent() {
        if (activeComponent != null) {
            info("deactivate: %s", activeComponent.getId());
            activeComponent = null;
            setAccessibilityPackages();
        }
        checkStartComponentIfNeeded();
    }

    public void doMuteAudio() {
        AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        unMuteMusic |= doMuteAudio(am, AudioManager.STREAM_MUSIC);
        unMuteSystem |= doMuteAudio(am, AudioManager.STREAM_SYSTEM);
    }

    public void doUnMuteAudio() {
        AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (unMuteMusic) {
            doUnMuteAudio(am, AudioManager.STREAM_MUSIC);
            unMuteMusic = false;
        }
        if (unMuteSystem) {
            doUnMuteAudio(am, AudioManager.STREAM_SYSTEM);
            unMuteSystem = false;
        }
    }

    public String getTopWindowPackageName() {
        String packageName = null;
        AccessibilityNodeInfo node = getRootInActiveWindow();
        if (node != null && node.getPackageName() != null) {
            packageName = node.getPackageName() + "";
        }
        return packageName;
    }

    public void hideDimmerScreen() {
        if (isDimmerScreenShown()) {
            doHideDimmerScreen();
        }
    }

    public void hideDimmerScreen(int delayMs) {
        if (isDimmerScreenShown()) {
            if (delayMs > 0) {
                handler.removeCallbacks(hideDimmerViewRunnable);
                handler.postDelayed(hideDimmerViewRunnable, delayMs);
            } else {
                doHideDimmerScreen();
            }
        }
    }

    public boolean isDebug() {
        return DEBUG;
    }

    public boolean isDimmerScreenShown() {
        return dimmerView != null && dimmerView.isAttachedToWindow();
    }

    public boolean isTrace() {
        return TRACE;
    }

    public void muteAudio() {
        try {
            doMuteAudio();
        } catch (Throwable ex) {
            info("Cannot mute: %s", ex);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            AccessibilityNodeInfo node = event.getSource();
            if (node != null && RoConfig.getPackageName().equals(node.getPackageName()) && DimmerView.class.getName().equals(node.getClassName())) {
                return;
            }
            if (isTrace()) {
                Utils.dumpEvent(TAG, event);
            }
            if (activeComponent != null) {
                activeComponent.onAccessibilityEvent(event);
            }
        } catch (Throwable th) {
        }
    }

    public void onAccessibilityProcessed(AccessibilityComponent component) {
        if (activeComponent == component) {
            info("processed: %s", component.getId());
            deactivateComponent();
        }
    }

    @Override
    public void onDestroy() {
        info("onDestroy");
        Context context = getApplicationContext();
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            receiver = null;
        } catch (Throwable ex) {
        }
        for (ServiceComponent r : services) {
            r.onDestroy();
        }
        services = new LinkedList<ServiceComponent>();
        for (AccessibilityComponent p : components) {
            p.onDestroy();
        }
        activeComponent = null;
        components = new LinkedList<>();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        info("onInterrupt");
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (TRACE || DEBUG) {
            info("onKeyEvent(): %s", event);
        }
        if (activeComponent != null) {
            if (activeComponent.onKeyEvent(event)) {
                return true;
            }
        }
        return super.onKeyEvent(event);
    }

    public void onSchedule() {
        info("onSchedule: hasWork=%b hasActive=%b", !scheduledComponents.isEmpty(), activeComponent != null);
        if (activeComponent == null && !scheduledComponents.isEmpty()) {
            Pair<AccessibilityComponent, Intent> pair = scheduledComponents.removeFirst();
            activateComponent(pair.first, pair.second);
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        info("onServiceConnected %d", SystemClock.uptimeMillis());
        try {

            Context context = getApplicationContext();

            FS.init(context);

            init();
        } catch (Throwable th) {
            Log.e(TAG, "init failed", th);
        }
    }

    public void schedule(AccessibilityComponent component, Intent intent) {
        info("schedule: %s", component.getId());
        scheduledComponents.add(new Pair<>(component, intent));
        checkStartComponentIfNeeded();
    }

    public void showDimmerScreen() {
        showDimmerScreen(null);
    }

    public void showDimmerScreen(String type) {
        boolean doAddView = false;
        if (dimmerView == null || dimmerViewLayoutParams == null) {
            doAddView = true;
            Context context = getApplicationContext();
            dimmerViewLayoutParams = new WindowManager.LayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager_LayoutParams_TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            dimmerViewLayoutParams.format = PixelFormat.RGBA_8888;
            dimmerViewLayoutParams.gravity = Gravity.NO_GRAVITY;
            dimmerViewLayoutParams.alpha = isDebug() ? DIMMER_ALPHA_DEBUG : ("transparent".equals(type) ? DIMMER_ALPHA_TRANSPARENT : DIMMER_ALPHA);
            dimmerViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            dimmerViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dimmerViewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dimmerView = new DimmerView(context);
            dimmerView.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            setDimmerViewType(type);
        }
        setDimmerViewType(type);
        if (dimmerView.isAttachedToWindow()) {
            info("showDimmerScreen: already shown");
        } else {
            info("showDimmerScreen");
            addView(getApplicationContext(), dimmerView, dimmerViewLayoutParams, doAddView);
        }
    }

    public void startGuard(int delayMs) {
        if (delayMs < GUARD_MIN_DELAY_MS) {
            delayMs = GUARD_MIN_DELAY_MS;
        }
        long newGuardTime = SystemClock.uptimeMillis() + delayMs;
        if (guardTime != 0 && guardTime > newGuardTime) {
            return;
        }
        if (guardTime != 0) {
            handler.removeCallbacks(guardRunnable);
            guardTime = 0;
        }
        guardTime = newGuardTime;
        handler.postAtTime(guardRunnable, newGuardTime);
        if (guardTime == 0) {
            guardTime = 1;
        }
    }

    public void unMuteAudio() {
        if (!unMuteMusic && !unMuteSystem) {
            return;
        }
        try {
            doUnMuteAudio();
        } catch (Throwable ex) {
            info("Cannot unmute: %s", ex);
        }
        unMuteMusic = unMuteSystem = false;
    }

    static public interface Callback {
        void onStartAccessibility(Intent i);
    }

    static public class DimmerView extends LinearLayout {
        public DimmerView(Context context) {
            super(context);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(DimmerView.class.getName());
        }
    }
}
