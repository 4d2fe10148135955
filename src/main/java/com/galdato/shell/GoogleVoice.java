/*
 * Wraps Android's SpeechRecognizer behind static calls that start, cancel and tear down one
 * recognition session at a time and forward every recognizer event to VoiceRecognition. init must
 * run first, because it stores the activity and creates the main-thread Handler that every public
 * entry point posts to. startListening posts checkPermissionsAndStartListening. If RECORD_AUDIO is
 * missing, the flow pauses until gotRequestPermissionResult is called. mainStartListening then
 * picks the first recognition service that can be bound, builds a fresh recognizer wired to the
 * single shared Listener, and starts it with an intent whose language comes from forceEng and
 * preferredLocale.
 */
package com.galdato.shell;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper module to work with Google Voice.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class GoogleVoice
{
    // Request code sent with the RECORD_AUDIO permission request. Once the user answers,
    // gotRequestPermissionResult re-reads the permission rather than relying on the result
    // delivered with this code.
    @SuppressWarnings("WeakerAccess")
    public static final int RECORDAUDIO_RESULT_CODE = 101;

    // Force English (en-US) as recognition language.
    private static boolean forceEng;
    // If this is not empty, this is preferred locale to use, instead of default Locale.
    // If it is empty, use default locale provided by system.
    private static String preferredLocale = "";

    private static final String TAG = "GVRec";

    // Set together with activity by init to the same object. It is only read for the package name
    // in getStartIntent.
    private static Context context;
    private static Activity activity;
    // Created lazily by getListener and then reused by every recognizer this class creates.
    private static RecognitionListener listener;

    // Time (uptimeMillis) when listening was started.
    private static long startTm;

    // Replaced on each start by createRecognizer. cancel and destroy set it to null, so a null
    // value means no session is open.
    private static SpeechRecognizer recognizer;
    // Bound to the main looper by init. Before init it is null, and any post on it throws
    // NullPointerException.
    private static Handler mainHandler;

    // Destroys the recognizer instead of calling cancel(), so the next start always builds a new
    // one. Status 0 is reported even when no recognizer exists.
    private static void cancel()
    {
        if (recognizer != null) {
            try {
                info("DEBUG recognizer.destroy() on cancel()");
                recognizer.destroy();
            } catch(Exception e) {
                warn("recognizer.cancel() thrown Exception");
                e.printStackTrace();
            }
            recognizer = null;
        }
        setStatus(0);
    }

    /**
     * Cancel recognition in main thread.
     */
    public static void cancelInMainThread()
    {
        info("DEBUG cancelInMainThread()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cancel();
            }
        });
    }

    // Runs on the main thread. Without permission it reports status 1 and asks the system, and
    // listening resumes only through gotRequestPermissionResult.
    private static void checkPermissionsAndStartListening() {
        if (checkRecordAudioPermission()) {
            mainStartListening();
        }
        else {
            setStatus(1);
            activity.requestPermissions(
                new String[] {Manifest.permission.RECORD_AUDIO},
                RECORDAUDIO_RESULT_CODE);
        }
    }

    private static boolean checkRecordAudioPermission() {
        // Below API 23 the permission is granted at install time, so no runtime check is possible
        // or needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED;
    }

    // Returns false, without touching the current recognizer, when no bindable service is found.
    // Otherwise it destroys any previous recognizer before creating one bound to the chosen
    // component, so two recognizers never stay alive together.
    private static boolean createRecognizer()
    {
        final String serviceName = getAvailableVoiceRecognitionService();

        if (serviceName == null) {
            warn("Speech recognition service is not found, abort");
            return false;
        }

        // serviceName was built as "package/class" from a component that already unflattened
        // successfully during the search.
        final ComponentName componentName = ComponentName.unflattenFromString(serviceName);

        if (recognizer != null) {
            recognizer.destroy();
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity, componentName);
        if (recognizer == null) {
            warn("Speech recognition creation failed unexpectedly, abort");
            return false;
        }

        // Every new recognizer gets the same Listener instance, so events from any session reach
        // the same handlers.
        recognizer.setRecognitionListener(getListener());

        return true;
    }

    private static void debug(String message, Object ... args)
    {
        Log.d(TAG, String.format(message, args));
    }

    public static void destroy()
    {
        if (recognizer != null) {
            try {
                info("DEBUG recognizer.destroy() on destroy()");
                recognizer.destroy();
            } catch(Exception e) {
                warn("recognizer.destroy() thrown Exception");
                e.printStackTrace();
            }
            recognizer = null;
        }
        setStatus(0);
    }

    /**
     * Destroy recognizer in main thread.
     */
    public static void destroyInMainThread()
    {
        info("DEBUG destroyInMainThread()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        });
    }

    // Returns the "package/class" name of the first installed recognition service that accepts a
    // bind, trying them in the order PackageManager lists them, or null if none does. A null list
    // from queryIntentServices is treated as empty.
    private static String getAvailableVoiceRecognitionService() {

        info("Querying for recognition services");

        final PackageManager pm = activity.getPackageManager();
        final Intent svcIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
        List<ResolveInfo> svcInfos = pm.queryIntentServices(svcIntent, 0);
        if (svcInfos == null) {
            svcInfos = new ArrayList<>();
        }

        info("Got %d recognition services", svcInfos.size());
        // This first pass only logs every candidate, so the log shows the full list even when an
        // early entry is chosen.
        for (int testIndex = 0; testIndex < svcInfos.size(); testIndex++) {
            final ServiceInfo si = svcInfos.get(testIndex).serviceInfo;
            final String testServiceName = si.packageName + "/" + si.name;
            info("  service #%d: %s", testIndex + 1, testServiceName);
        }

        for (int testIndex = 0; testIndex < svcInfos.size(); testIndex++) {
          final ServiceInfo si = svcInfos.get(testIndex).serviceInfo;
          final String testServiceName = si.packageName + "/" + si.name;

          info("Test service #%d: %s", testIndex + 1, testServiceName);

          // Binding is only a test whether the service is usable.
          @SuppressWarnings("WeakerAccess")
          ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder ignored) {
            }
    
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }};

          final ComponentName cn = ComponentName.unflattenFromString(testServiceName);
          if (cn == null) {
            info("skip: component is null");
            continue;
          }

          final Intent testSvcIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
          testSvcIntent.setComponent(cn);
          try {
            // BIND_AUTO_CREATE makes the bind start the service if needed. The connection is
            // released right after a success, since only the bind's outcome matters.
            boolean success = activity.bindService(testSvcIntent, conn, Context.BIND_AUTO_CREATE);
            if (!success) {
              info("skip: bind failed");
              try {
                // Unbinding a connection that never registered throws IllegalArgumentException,
                // and that exception is deliberately swallowed here.
                activity.unbindService(conn);
              } catch (IllegalArgumentException ignored) {
              }
              continue;
            }
            activity.unbindService(conn);
            info("OK, choose this recognition service");
            return testServiceName;
          }
          catch (SecurityException e) {
            info("skip: got exception %s", e.getMessage());
            e.printStackTrace();
            continue;
          }
        }

        return null;
    }

    @SuppressWarnings("SameReturnValue")
    private static RecognitionListener getListener()
    {
        if(listener == null) {
            listener = new Listener();
        }
        return listener;
    }

    // Builds the recognition intent. It uses a free-form model, a prompt, partial results enabled,
    // the caller's package, and a language tag. The tag comes from forceEng first, then from
    // preferredLocale, and otherwise from the system default.
    public static Intent getStartIntent()
    {
        final Intent speechInt = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechInt.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechInt.putExtra(RecognizerIntent.EXTRA_PROMPT,
            T.t("google_search_prompt"));
        speechInt.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Next extra is not standard. Give it package name for info.
        speechInt.putExtra("calling_package", context.getPackageName());

        // The language is passed as a language tag.
        final Locale def = Locale.getDefault();
        Locale loc = def;

        if (forceEng) {
            loc = new Locale("en", "US");
        }
        else if (preferredLocale != null && !"".equals(preferredLocale)) {
            // You can specify either "en-US" (only the language part is used) or
            // just ("ru") language without country
            if (preferredLocale.length() == 5) {
                loc = new Locale(preferredLocale.substring(0, 2));
            }
            else if (preferredLocale.length() == 2) {
                loc = new Locale(preferredLocale);
            }
        }

        // When the chosen language matches the default's, the full default locale is sent so that
        // its country is kept. For example, with a default of de-DE and a preference of "de-AT",
        // the tag sent is "de-DE". With forceEng and a default of en-GB, the tag sent is "en-GB",
        // not "en-US".
        if (def.getLanguage().equals(loc.getLanguage())) {
            info("using default locale: %s", def.toLanguageTag());
            loc = def;
        }
        else {
            info("using custom locale: %s", loc.toLanguageTag());
        }

        speechInt.putExtra(RecognizerIntent.EXTRA_LANGUAGE, loc.toLanguageTag());

        return speechInt;
    }

    // Called after the permission dialog completes. If permission is still denied, it reports the
    // error result instead of starting.
    public static void gotRequestPermissionResult() {
        if (checkRecordAudioPermission()) {
            mainStartListening();
        }
        else {
            setErrorStatus();
        }
    }

    private static void info(String message, Object ... args)
    {
        Log.i(TAG, String.format(message, args));
    }

    // Must be called before any other public method, because the activity and the handler it
    // stores are used without null checks.
    public static void init(Activity a)
    {
        activity = a;
        context = a;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    // Runs on the main thread. Any failure, whether from createRecognizer or an exception while
    // starting, is turned into the error result, so the caller always gets an outcome.
    private static void mainStartListening()
    {
        info("Start listening");
        try {

            // On every start create a new recognizer and register the listener
            if (!createRecognizer()) {
                setErrorStatus();
                return;
            }

            // Status 2 is reported before startListening. Status 6 follows from onReadyForSpeech
            // once the recognizer is ready.
            setStatus(2);

            info("startListening()");
            // Uptime at the moment listening begins, measured on the same clock as
            // SystemClock.uptimeMillis.
            startTm = SystemClock.uptimeMillis();
            info("DEBUG recognizer.startListening()");
            recognizer.startListening(getStartIntent());
        }
        catch(Exception e) {
            warn("Error while initializing google voice recognizer: %s", e.getMessage());
            e.printStackTrace();
            setErrorStatus();
        }
    }

    // Failure is signalled as a final, non-partial result with a null alternatives list. onResults
    // and the start path both use this same form.
    private static void setErrorStatus() {
        // Set error status
        boolean partial = false;
        boolean isFinal = true;
        List<String> alternatives = null;
        VoiceRecognition.setResults(partial, isFinal, alternatives);
    }

    // Force using English language for voice recognition
    public static void setForceEng(boolean value)
    {
        forceEng = value;
    }

    // Set preferred locale for voice recognition. Acceptable formats:
    // - empty string "" - means use default locale provided by system
    // - two-letter ISO language code - like "en" or "ru"
    // - double "language-COUNTRY" - like "en-US"
    public static void setPreferredLocale(String value)
    {
        // A null value is accepted and treated like the empty string by getStartIntent.
        preferredLocale = value;
    }

    private static void setStatus(int status)
    {
        VoiceRecognition.setStatus(status);
    }

    /**
     * Start recognition. Rcv and status changes will be from main thread.
     * 
     * @return false if startListening failed immediately
     */
    public static boolean startListening()
    {
        // First, quick sanity check that there is any recognizer in this system.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            info("Recognition not available");
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                checkPermissionsAndStartListening();
            }
        });

        return true;
    }

    private static void warn(String message, Object ... args)
    {
        Log.w(TAG, String.format(message, args));
    }

    // Listens on the recognizer and forwards each event to VoiceRecognition. Only the buffer and
    // event callbacks just log.
    @SuppressWarnings("WeakerAccess")
    public static class Listener implements RecognitionListener {

        private Listener()
        {
        }

        // Here is called when system observes human speech.
        @Override
        public void onBeginningOfSpeech()
        {
            debug("onBeginningOfSpeech");
            VoiceRecognition.setSpeakingNow(true);
        }

        @Override
        public void onBufferReceived(byte[] buffer)
        {
            debug("onBufferReceived: %d bytes", buffer == null ? -1 : buffer.length);
        }

        @Override
        public void onEndOfSpeech()
        {
            debug("onEndofSpeech");
            VoiceRecognition.setSpeakingNow(false);
        }

        @Override
        public void onError(int error)
        {
            warn("onError(%d)", error);
            // The numeric error code is only logged and is not passed on.
            VoiceRecognition.setError();
        }

        @Override
        public void onEvent(int eventType, Bundle params)
        {
            debug("onEvent(%d): %s", eventType, params == null ? "null" : params.toString());
        }

        @Override
        public void onPartialResults(Bundle partialResults)
        {
            // A null bundle is logged and dropped without reporting an error, because later
            // callbacks still decide the outcome.
            if (partialResults == null) {
                warn("onPartialResults(): null parameter given");
                return;
            }

            boolean partial = true;
            boolean isFinal = true;
            // getStringArrayList returns null when the bundle has no recognition results, and that
            // null is forwarded unchanged.
            List<String> alternatives =
              partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            VoiceRecognition.setResults(partial, isFinal, alternatives);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReadyForSpeech(Bundle params)
        {
            debug("onReadyForSpeech");

            // Recognizer is ready, report listening status.
            setStatus(6);
        }

        @Override
        public void onResults(Bundle results)
        {
            // A null final bundle is reported as the error result, so the session still ends with
            // an outcome.
            if (results == null) {
                warn("onResults(): null parameter given");
                setErrorStatus();
                return;
            }

            boolean partial = false;
            boolean isFinal = true;
            List<String> alternatives =
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            VoiceRecognition.setResults(partial, isFinal, alternatives);
        }

        @Override
        public void onRmsChanged(float rmsdB)
        {
            debug("onRmsChanged: " + rmsdB);
            VoiceRecognition.setRmsDB(rmsdB);
        }
    }
}
