/*
 * Hosts a web app in an Android WebView and exposes a set-top-box JavaScript API to it. The init
 * script combines a template with generated JavaScript that copies every enum constant and every
 * bridge method onto a given object. setConfig applies the browser settings, registers the Java
 * objects the page calls and loads the start URL. Hardware keys then pass through a fixed order:
 * native-UI shortcuts, exit keys, pass-through keys, translation into DOM key events, and finally
 * default WebView handling. Playback state changes and repaint requests are posted to the STB
 * thread, where the script runs or the attached GLSurfaceView is invalidated.
 */
package com.galdato.stbapi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galdato.app.R;
import com.galdato.shell.FSFile;
import com.galdato.stbapi.enums.DuneJSEnums;
import com.galdato.stbapi.enums.dunestbapi_aspect_ratio;
import com.galdato.stbapi.enums.dunestbapi_daylight_saving;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_connector;
import com.galdato.stbapi.enums.dunestbapi_digital_audio_output;
import com.galdato.stbapi.enums.dunestbapi_exit_browser_mode;
import com.galdato.stbapi.enums.dunestbapi_key;
import com.galdato.stbapi.enums.dunestbapi_network_connection;
import com.galdato.stbapi.enums.dunestbapi_network_mode;
import com.galdato.stbapi.enums.dunestbapi_playback_event;
import com.galdato.stbapi.enums.dunestbapi_playback_state;
import com.galdato.stbapi.enums.dunestbapi_pppoe_dhcp;
import com.galdato.stbapi.enums.dunestbapi_pppoe_dns_mode;
import com.galdato.stbapi.enums.dunestbapi_result;
import com.galdato.stbapi.enums.dunestbapi_screen_size;
import com.galdato.stbapi.enums.dunestbapi_time_zone;
import com.galdato.stbapi.enums.dunestbapi_video_connector;
import com.galdato.stbapi.enums.dunestbapi_video_mode;
import com.galdato.stbapi.enums.dunestbapi_video_zoom;
import com.galdato.stbapi.enums.dunestbapi_wifi_apmode;
import com.galdato.stbapi.enums.dunestbapi_wifi_security;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StbWebView extends WebView implements PlaybackEventCallback
{
    private static final String TAG = "DuneStbWebView";
    private String initJsScript;
    private Stb stb;
    private GLSurfaceView glview;
    /**
     * Static, so all instances share one enum name-to-code table; importAllEnums fills it lazily
     * and only once.
     */
    private static Map<String,Integer> enums;
    /**
     * Created empty by loadIrCodesMapping and never filled here, so scan-code lookups miss; being
     * non-null marks that the key maps were loaded.
     */
    private Map<Integer,Integer> irScanCodesMapping;
    private Map<Integer,Integer> irKeyCodesMapping;
    private Map<Integer,Integer> irKeyCodesPassThroughMapping;
    private Set<Integer> stopKeys;
    /**
     * Stays null unless the shortcut file gives at least one entry, which lets dispatchKeyEvent
     * skip the lookup with a null check.
     */
    private Map<Integer, ShortcutInfo> duneUiShortcuts = null;

    /**
     * Uses reflection over every declared StbApiBridge method to emit one JavaScript forwarding
     * function per method. Parameters are named by position, so a two-parameter method m gives
     * "obj.m = function ( a0, a1 ) { return <bridge>.m(a0, a1); };". Only the parameter count is
     * used, not the types, and the order of the emitted functions follows getDeclaredMethods,
     * which the JDK does not define.
     */
    static public String registerAllMethodsScript(String bridgeObjectName)
    {
        Method[] methods = StbApiBridge.class.getDeclaredMethods();
        StringBuffer sb = new StringBuffer();
        for (final Method method: methods)
        {
            Type[] genericParameterTypes = method.getGenericParameterTypes();
            int params_count = genericParameterTypes.length;
            StringBuffer params = new StringBuffer();
            for (int i=0; i < params_count; i++)
                params.append((i > 0 ? ", a"+i : "a0"));

            String sparams = new String(params);
            sb.append(bridgeObjectName + "." + method.getName() + " = function ( " + sparams + " ) { return " +
                Stb.getApiBridgeObjectName() + "." + method.getName() + "(" + sparams + "); };");
        }
        return new String(sb);
    }

    /**
     * Looks first for a template file under /config and falls back to the bundled raw resource; if
     * neither can be read it returns an empty script. The template's placeholders are replaced
     * with the live API and bridge object names. The result is an immediately invoked function
     * that first defines __galdato_define_basic_interface__(a), which copies all enums and bridge
     * methods onto a, then the template body, and finally returns __galdato_stbapi_initialize__()
     * or the string 'Failed' if that call throws.
     */
    public String buildInitJsScript()
    {
        String script_template = FileResourceReader.readTextFile("/config/stbapi_init_template.js");
        if (script_template == null)
            script_template = RawResourceReader.readTextFile(getContext(), R.raw.stbapi_init_template);
        if (script_template == null)
            return "";
        script_template = script_template.replace("%__api_object_name__%", Stb.getApiObjectName());
        script_template = script_template.replace("%__api_bridge_object_name__%", Stb.getApiBridgeObjectName());
        script_template = "(function(){" +
            "function __galdato_define_basic_interface__ (a) { " + registerAllEnumsScript("a") + "; " +
                                                                 registerAllMethodsScript("a") + "; }\n"
            + script_template +
            "try { return __galdato_stbapi_initialize__(); }catch(e){ return 'Failed'; }}())";

        return script_template;
    }

    /**
     * The isEmpty check makes repeat calls no-ops once the first call has filled the map, so every
     * StbWebView reuses the same table.
     */
    public static void importAllEnums()
    {
        if (enums == null)
            enums = new HashMap<String,Integer>();

        if (!enums.isEmpty()) return;

        DuneJSEnums.fill_map(dunestbapi_exit_browser_mode.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_key.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_result.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_playback_state.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_playback_event.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_video_zoom.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_aspect_ratio.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_video_connector.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_video_mode.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_screen_size.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_digital_audio_output.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_digital_audio_connector.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_time_zone.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_daylight_saving.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_network_connection.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_network_mode.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_pppoe_dhcp.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_pppoe_dns_mode.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_wifi_apmode.values(), enums);
        DuneJSEnums.fill_map(dunestbapi_wifi_security.values(), enums);
    }

    /**
     * Each appended entry relies on HashMap's entry toString giving "key=value", so a constant
     * named X with code 7 becomes the JavaScript statement "a.X=7; ". Iteration order is HashMap
     * order, which does not matter for independent assignments.
     */
    public String registerAllEnumsScript(String object_base)
    {
        StringBuffer sb = new StringBuffer();
        importAllEnums();
        for (Map.Entry<String, Integer> entry : enums.entrySet())
            sb.append(object_base + "." +  entry + "; ");

        return new String(sb);
    }

    /**
     * The stb field must be set before initApi, because initApi passes it to the WebViewClient.
     */
    public StbWebView( Stb stb)
    {
        super(stb.getActivity());
        this.stb = stb;
        initApi();
    }

    /**
     * Each table is built only while still null, so the config only affects the first call; later
     * calls leave the tables as they are. Several Android key codes can map to one STB key, such
     * as BACK and ESCAPE both becoming KEY_RETURN.
     */
    public void loadIrCodesMapping(BrowserConfig config)
    {
        if (irScanCodesMapping == null)
            irScanCodesMapping = new HashMap<>();
        if (irKeyCodesMapping == null)
        {
            Map<Integer,Integer> irKeyCodesMap = new HashMap<>();

            irKeyCodesMap.put(KeyEvent.KEYCODE_VOLUME_MUTE,
                              dunestbapi_key.KEY_MUTE.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_VOLUME_UP,
                              dunestbapi_key.KEY_VPLUS.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_VOLUME_DOWN,
                              dunestbapi_key.KEY_VMINUS.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MENU,
                              dunestbapi_key.KEY_POPUP.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_BACK,
                              dunestbapi_key.KEY_RETURN.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_ESCAPE,
                              dunestbapi_key.KEY_RETURN.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_DPAD_CENTER,
                              dunestbapi_key.KEY_ENTER.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_ENTER,
                              dunestbapi_key.KEY_ENTER.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_INFO,
                              dunestbapi_key.KEY_INFO.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_PROG_RED,
                              dunestbapi_key.KEY_A.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_PROG_GREEN,
                              dunestbapi_key.KEY_B.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_PROG_YELLOW,
                              dunestbapi_key.KEY_C.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_PROG_BLUE,
                              dunestbapi_key.KEY_D.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MOVE_HOME,
                              dunestbapi_key.KEY_TOP_MENU.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_PAGE_UP,
                              dunestbapi_key.KEY_PPLUS.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_CHANNEL_UP,
                              dunestbapi_key.KEY_PPLUS.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_PAGE_DOWN,
                              dunestbapi_key.KEY_PMINUS.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_CHANNEL_DOWN,
                              dunestbapi_key.KEY_PMINUS.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_SEARCH,
                              dunestbapi_key.KEY_SEARCH.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_F3,
                              dunestbapi_key.KEY_SEARCH.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_RECORD,
                              dunestbapi_key.KEY_REC.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY,
                              dunestbapi_key.KEY_REC.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_EJECT,
                              dunestbapi_key.KEY_EJECT.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
                              dunestbapi_key.KEY_AUDIO.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_F7,
                              dunestbapi_key.KEY_AUDIO.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_CAPTIONS,
                              dunestbapi_key.KEY_SUBTITLE.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_F8,
                              dunestbapi_key.KEY_SUBTITLE.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_DEL,
                              dunestbapi_key.KEY_CLEAR.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_FORWARD_DEL,
                              dunestbapi_key.KEY_CLEAR.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_PLAY,
                              dunestbapi_key.KEY_PLAY.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                              dunestbapi_key.KEY_PLAY.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_PAUSE,
                              dunestbapi_key.KEY_PAUSE.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_BREAK,
                              dunestbapi_key.KEY_PAUSE.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MOVE_END,
                              dunestbapi_key.KEY_STOP.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_STOP,
                              dunestbapi_key.KEY_STOP.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                              dunestbapi_key.KEY_FWD.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_REWIND,
                              dunestbapi_key.KEY_REW.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_0,
                              dunestbapi_key.KEY_0.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_1,
                              dunestbapi_key.KEY_1.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_2,
                              dunestbapi_key.KEY_2.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_3,
                              dunestbapi_key.KEY_3.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_4,
                              dunestbapi_key.KEY_4.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_5,
                              dunestbapi_key.KEY_5.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_6,
                              dunestbapi_key.KEY_6.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_7,
                              dunestbapi_key.KEY_7.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_8,
                              dunestbapi_key.KEY_8.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_9,
                              dunestbapi_key.KEY_9.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_F6,
                              dunestbapi_key.KEY_MODE.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_BUTTON_MODE,
                              dunestbapi_key.KEY_MODE.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT,
                              dunestbapi_key.KEY_MODE.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_NUMPAD_ADD,
                              dunestbapi_key.KEY_ZOOM.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_ZOOM_IN,
                              dunestbapi_key.KEY_ZOOM.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_F4,
                              dunestbapi_key.KEY_ZOOM.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                              dunestbapi_key.KEY_PREV.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_MEDIA_NEXT,
                              dunestbapi_key.KEY_NEXT.getCode());


            irKeyCodesMap.put(KeyEvent.KEYCODE_SWITCH_CHARSET,
                              dunestbapi_key.KEY_SELECT.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_INSERT,
                              dunestbapi_key.KEY_SELECT.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_F5,
                              dunestbapi_key.KEY_ANGLE.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_TV,
                              dunestbapi_key.KEY_TV.getCode());

            irKeyCodesMap.put(KeyEvent.KEYCODE_F9,
                              dunestbapi_key.KEY_TV.getCode());

            irKeyCodesMapping = irKeyCodesMap;
        }
        // With volumeHandler equal to 1, the volume keys go to the default WebView handling
        // instead of becoming DOM events. Any other value leaves this map empty, and the volume
        // keys are then translated through irKeyCodesMapping.
        if (irKeyCodesPassThroughMapping == null)
        {
            Map<Integer, Integer> irKeyCodesPassThroughMap = new HashMap<>();
            if (config.volumeHandler == 1)
            {
                irKeyCodesPassThroughMap.put(KeyEvent.KEYCODE_VOLUME_MUTE,  dunestbapi_key.KEY_MUTE.getCode());
                irKeyCodesPassThroughMap.put(KeyEvent.KEYCODE_VOLUME_UP,    dunestbapi_key.KEY_VPLUS.getCode());
                irKeyCodesPassThroughMap.put(KeyEvent.KEYCODE_VOLUME_DOWN,  dunestbapi_key.KEY_VMINUS.getCode());
            }
            irKeyCodesPassThroughMapping = irKeyCodesPassThroughMap;
        }
        // These values are compared with the remote key from RuaRemoteKey.keyEventToRmKey, not
        // with Android key codes. exitKeys is matched by substring, so any string containing
        // "KEY_STOP" adds the same value that webappKeys == 0 adds, and the set keeps it once.
        if (stopKeys == null)
        {
            // Remote key codes that close the browser
            Set<Integer> keysSet = new HashSet<Integer>();
            if (config.webappKeys == 0)
                keysSet.add(155);

            if (config.exitKeys != null)
            {
                if (config.exitKeys.indexOf("KEY_STOP") != -1)
                    keysSet.add(155);

                if (config.exitKeys.indexOf("KEY_TOP_MENU") != -1)
                    keysSet.add(149);

                if (config.exitKeys.indexOf("KEY_RETURN") != -1)
                    keysSet.add(208);
            }
            stopKeys = keysSet;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only logs; key routing happens in dispatchKeyEvent.
        Log.i(TAG, "onKeyDown: keyCode: " + keyCode + "'" + event.getScanCode() + '\'');
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh)
    {
        // Logs both the reported sizes and getWidth/getHeight after super has run, to compare the
        // two.
        Log.i(TAG, "onSizeChanged(" + ow +"x" + oh + " -> " + w + "x" + h + ")");
        super.onSizeChanged(w, h, ow, oh);
        int width = getWidth();
        int height = getHeight();
        Log.i(TAG, "onSizeChanged dimensions(" + width + "x" + height + ")");
    }

    /**
     * Applies all browser settings, then registers the JavaScript interfaces, loads key tables and
     * shortcuts, and loads the URL last. The interfaces are registered before loadUrl because
     * WebView only injects them into pages loaded after registration.
     */
    public void setConfig(BrowserConfig config)
    {
        WebSettings ws = getSettings();
        WebView.setWebContentsDebuggingEnabled(true);

        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        ws.setLoadWithOverviewMode(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);

        ws.setUseWideViewPort(false);

        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);

        // A zoomLevel of zero or less falls back to 100, the initial scale in percent.
        int zoom = config.zoomLevel > 0 ? config.zoomLevel : 100;
        Log.i(TAG, "Using zoomLevel: " + zoom);
        setInitialScale(zoom);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // 0 is fully transparent ARGB. It stays in effect when the colour is null, "transparent",
        // or a string Color.parseColor rejects, in which case the exception is only logged.
        int backgroundColor = 0;
        if (config.backgroundColor != null && ! config.backgroundColor.equalsIgnoreCase("transparent"))
        {
            try {
                backgroundColor = Color.parseColor(config.backgroundColor);
            }
            catch (Throwable e)
            {
                Log.i(TAG, "Cannot parse backgroundColor: " + config.backgroundColor);
            }
        }
        Log.i(TAG, String.format("Using backgroundColor: 0x%08x", backgroundColor));
        setBackgroundColor(backgroundColor);
        addJavascriptInterface(stb.getStbApiFactory(), Stb.getApiFactoryObjectName());
        addJavascriptInterface(stb.getStbApiBridge(), Stb.getApiBridgeObjectName());
        loadIrCodesMapping(config);
        // Reloads the shortcut file on every setConfig call, replacing any earlier shortcuts.
        checkDuneUiShortcuts();

        if (config.userAgent != null)
        {
            getSettings().setUserAgentString(config.userAgent);
            Log.i(TAG, "Using userAgent: " + config.userAgent);
        }
        getSettings().setAllowFileAccess(true);

        Log.i(TAG, "loading url: '" + config.url);
        String url = config.url;
        if (url.startsWith("file://"))
        {
            String file_path = url.substring(7);
            FSFile f = new FSFile(file_path);
            String actual_path = f.getPath();
            if (!file_path.equals(actual_path))
                url = new StringBuilder().append("file://").append(actual_path).toString();
        }
        Log.i(TAG, "actual url: '" + url);
        loadUrl(url);
    }

    public void checkDuneUiShortcuts()
    {
        duneUiShortcuts = null;
        String file_path = FileResourceReader.stbConfigFilePath("stb_duneui_shortcuts");
        if (file_path == null)
            return;

        Map<Integer, ShortcutInfo> shortcuts = new HashMap<>();
        try (FileReader myFileReader = new FileReader(file_path);
             BufferedReader myBufferedReader = new BufferedReader(myFileReader))
        {
            String line = "";

            while ((line = myBufferedReader.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                String keys_list = line;
                ShortcutInfo si = null;
                int space = line.indexOf(' ');
                if (space >= 0)
                {
                    keys_list = line.substring(0, space);
                    // other is trimmed, so extra spaces after the keys do not produce an empty
                    // url. returnUrl takes everything after the url's first space, including any
                    // inner spaces.
                    String other = line.substring(space + 1).trim();
                    si = new ShortcutInfo();
                    space = other.indexOf(' ');
                    if (space >= 0)
                    {
                        si.url = other.substring(0, space);
                        si.returnUrl = other.substring(space + 1).trim();
                    }
                    else
                        si.url = other;
                }
                String[] keys = keys_list.split(",");
                // A key that is not an integer makes Integer.parseInt throw NumberFormatException,
                // which the IOException catch below does not handle.
                for (String k : keys)
                    shortcuts.put(Integer.parseInt(k.trim()), si);
                Log.i(TAG,"Using duneui shortcut: keys=" + keys_list + ": url=" + (si != null ? si.url : "<null>") +
                      ": returnUrl=" + (si != null ? si.returnUrl : "<null>"));
            }
        } catch (IOException e) {
        }
        // Shortcuts read before an IOException are still kept, since the catch only ends the loop.
        if (shortcuts.size() > 0)
            duneUiShortcuts = shortcuts;
    }

    /**
     * Builds a generic 'Events' object that bubbles and can be cancelled, sets keyCode and which
     * to the STB key code, and dispatches it on document.body. The type is pasted inside quotes
     * unescaped, so callers pass only "keydown" or "keyup". The null callback discards the
     * script's result.
     */
    public void dispatchEventToDOM(String type, int keyCode)
    {
        Log.i(TAG, "pass STB IR key event to document: " + keyCode + " " + type);
        String js_script =
                "(function() " +
                "{ var eventObj =  document.createEvent('Events');" +
                " eventObj.initEvent('" + type + "', true, true);" +
                " eventObj.keyCode = " + keyCode + ";" +
                " eventObj.which = eventObj.keyCode;" +
                " document.body.dispatchEvent(eventObj);" +
                "})();";
        evaluateJavascript(js_script, null);
    }

    /**
     * Routes each key through a fixed order: shortcuts first, then exit keys, then pass-through
     * keys, then translation into DOM events, then default handling. Shortcut and exit keys are
     * consumed on both actions but only act on ACTION_DOWN, so the key-up of the same press does
     * not launch or exit a second time. A remoteKey of 229 is never treated as a shortcut or exit
     * key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int remoteKey = RuaRemoteKey.keyEventToRmKey(event.getKeyCode());

        if (duneUiShortcuts != null && remoteKey != 229 && duneUiShortcuts.containsKey(remoteKey))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                shortcutLaunchNativeUi(remoteKey, duneUiShortcuts.get(remoteKey));
            return true;
        }
        if (stopKeys != null && remoteKey != 229 && stopKeys.contains(remoteKey))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                stb.exitBrowser(dunestbapi_exit_browser_mode.EXIT_BROWSER_MODE_CLOSE);
            return true;
        }

        // Every action other than ACTION_DOWN, including ACTION_MULTIPLE, is reported to the page
        // as "keyup".
        String key_type = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup";

        Log.i(TAG, "dispatchKeyEvent: '" + event.getKeyCode() + "/" + event.getScanCode() +  "' action: " + key_type);

        if (irKeyCodesPassThroughMapping != null && irKeyCodesPassThroughMapping.containsKey(event.getKeyCode()))
            return super.dispatchKeyEvent(event);

        // The non-null check stands in for "loadIrCodesMapping has run", since that call creates
        // both tables together. The Android key code is tried first and the scan code second; a
        // hit sends a DOM event and skips WebView's own handling.
        if (irScanCodesMapping != null)
        {
            Integer mapped_key = irKeyCodesMapping.get(event.getKeyCode());
            if (mapped_key == null)
                mapped_key = irScanCodesMapping.get(event.getScanCode());
            if (mapped_key != null)
            {
                dispatchEventToDOM(key_type, mapped_key);
                return true;
            }
        }
        // Unmapped keys still reach the default WebView handling, but true is returned even when
        // super did not consume the key, so the event never goes back to the parent views.
        super.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Synchronized read of the script that initApi builds once during construction.
     */
    public synchronized String getInitJsScript()
    {
        return initJsScript;
    }

    public void initApi()
    {
        // Popup requests are answered with a new StbWebView on the same Stb, handed back through
        // the WebViewTransport in resultMsg. The new view gets initApi from its constructor, but
        // setConfig is not called on it here.
        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg)
            {
                Log.i(TAG, resultMsg.toString());

                StbWebView stb = new StbWebView(StbWebView.this.stb);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(stb);
                resultMsg.sendToTarget();
                return true;
            }
        });
        setWebViewClient(new StbWebViewClient(stb));

        initJsScript = buildInitJsScript();
    }

    /**
     * Each invalidate variant, like invalidateDrawable, calls super and then asks for a repaint of
     * the attached GL view.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();
        invalidateRenderView();
    }

    @Override
    public void invalidate(Rect rect)
    {
        super.invalidate(rect);
        invalidateRenderView();
    }

    @Override
    public void invalidate(int l, int t, int r, int b)
    {
        super.invalidate(l, t , r, b);
        invalidateRenderView();
    }

    @Override
    public void invalidateDrawable(Drawable drawable)
    {
        super.invalidateDrawable(drawable);
        invalidateRenderView();
    }

    /**
     * glview is read when the posted task runs on the STB thread, so a view set after the post is
     * still invalidated, and nothing happens while none is attached.
     */
    public void invalidateRenderView()
    {
        stb.runOnStbThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (glview != null)
                    glview.invalidate();
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The exception is logged with its cause and then rethrown unchanged, so it is recorded
        // but not swallowed.
        try
        {
            super.onDraw(canvas);
        }
        catch (Throwable e)
        {
            Log.i(TAG, "OnDraw exception: " + e + " cause " + e.getCause());
            throw e;
        }
    }

    /**
     * Sends a synthetic KEY_TOP_MENU keydown/keyup pair straight to the page. This skips
     * dispatchKeyEvent, so shortcut and exit-key checks do not apply.
     */
    public void onHomePressed()
    {
        dispatchEventToDOM("keydown", dunestbapi_key.KEY_TOP_MENU.getCode());
        dispatchEventToDOM("keyup", dunestbapi_key.KEY_TOP_MENU.getCode());
    }

    @Override
    public void onPlaybackStateChanged(dunestbapi_playback_state current_state,
                                       dunestbapi_playback_state target_state,
                                       dunestbapi_playback_event event)
    {
        Log.i(TAG, "onPlaybackStateChanged(" + current_state + ", " + target_state + ", " + event);
        // The call text is built on the caller's thread from the three numeric codes, then
        // evaluated on the STB thread. For codes 1, 2 and 3 it runs
        // "<api>.__invokePlaybackEventCallback(1,2,3);". The callback discards the result.
        final String script = Stb.getApiObjectName() + ".__invokePlaybackEventCallback(" +
            current_state.getCode() + "," + target_state.getCode() + "," + event.getCode() + ");";
        stb.runOnStbThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "perform " + script);
                evaluateJavascript(script, new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String value) {}
                });
            }
        });
    }

    public void setGLSurfaceView(GLSurfaceView glSurfaceView)
    {
        this.glview = glSurfaceView;
    }

    /**
     * Lays the view out at the origin with the given size. The invalidate call that follows also
     * repaints the GL view through the override above.
     */
    public void setScreenSize(int width, int height)
    {
        layout(0, 0, width, height);
        invalidate();
    }

    /**
     * A null ShortcutInfo, from a keys-only line in the shortcut file, launches the native UI with
     * both URLs null.
     */
    public void shortcutLaunchNativeUi(int remoteKey, ShortcutInfo si)
    {
        String url = si != null ? si.url : null;
        String returnUrl = si != null ? si.returnUrl : null;
        Log.i(TAG, "shortcat: " + remoteKey + ": launchNativeUI: " + url + " return: " + returnUrl);
        stb.launchNativeUiExt(url, returnUrl);
    }
}
