package com.galdato.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import shadows.shell.ShadowVoiceRecognition;

/** Voice search as the native core drives it: GoogleVoice.init, setPreferredLocale, startListening. */
@RunWith(RobolectricTestRunner.class)
public class GoogleVoiceTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.voice";
        ri.serviceInfo.name = "com.example.voice.Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        Locale.setDefault(Locale.US);
        ShadowVoiceRecognition.reset();
        GoogleVoice.init(activity);
    }

    @Test
    public void recognisedPhrasesReachTheCore() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GoogleVoice.setPreferredLocale("ru-RU");

        assertTrue(GoogleVoice.startListening());
        ShadowLooper.idleMainLooper();

        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("ru", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("news", "nose")));
        recognizer.triggerOnResults(results);

        assertEquals(Arrays.asList("setStatus(2)", "setStatus(6)", "setResults(false,true,[news, nose])"),
                ShadowVoiceRecognition.getCalls());
    }

    @Test
    public void deniedMicrophoneEndsAsAnErrorResult() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);

        assertTrue(GoogleVoice.startListening());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("setStatus(1)"), ShadowVoiceRecognition.getCalls());

        GoogleVoice.gotRequestPermissionResult();
        assertEquals(Arrays.asList("setStatus(1)", "setResults(false,true,null)"), ShadowVoiceRecognition.getCalls());
    }
}
