package com.galdato.shell.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Time zones and UI language, through the managers' statics as the native core calls them. */
@RunWith(RobolectricTestRunner.class)
public class TimeAndLanguageTest {
    private TimeZone savedZone;
    private Locale savedLocale;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        Application app = RuntimeEnvironment.getApplication();
        // As MainActivity.onCreate does.
        LanguageManager.init(app);
        TimeZoneManager.init(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    @Test
    public void timeZonesListTheShippedZonesWithTheirOffsets() {
        TimeZoneInfo[] zones = TimeZoneManager.getTimeZones();
        assertTrue(zones.length >= 5);
        TimeZoneInfo tokyo = null;
        for (TimeZoneInfo z : zones)
            if (z.id.equals("Asia/Tokyo"))
                tokyo = z;
        assertEquals(9 * 3600, tokyo.rawOffset);
        assertEquals(9 * 3600 * 1000, tokyo.offsetMillis);
        assertTrue(tokyo.offsetCaption, tokyo.offsetCaption.replace(":", "").contains("+0900"));
        assertTrue(!tokyo.hasDst);
    }

    @Test
    public void aZoneOutsideTheLocaleIsNamedByItsCity() {
        Locale.setDefault(Locale.US);
        String tokyo = null;
        for (TimeZoneInfo z : TimeZoneManager.getTimeZones())
            if (z.id.equals("Asia/Tokyo"))
                tokyo = z.name;
        assertEquals("Tokyo", tokyo);
    }

    @Test
    public void setTimeZoneChangesTheCurrentZone() {
        TimeZoneManager.setTimeZone("America/New_York");
        assertEquals("America/New_York", TimeZoneManager.getCurrentTimeZoneId());
    }

    @Test
    public void languageSelectsAnAvailableLocaleAndPrefersTheCountry() {
        LanguageManager.setLocaleForLanguage("en", "GB");
        assertEquals("en", LanguageManager.getLanguage());
        assertEquals("GB", LanguageManager.getCountry());

        // Without a preferred country English means en-US.
        LanguageManager.setLocaleForLanguage("en", "");
        assertEquals("US", LanguageManager.getCountry());
    }
}
