/*
 * Chooses and applies a system locale for a requested language code. The available locales come
 * from the internal LocalePicker through reflection, using the Context stored by init. Each locale
 * is scored by matchLocaleWithLang; the first best-scoring one is passed to
 * LocalePicker.updateLocale, also through reflection. Reflection failures are logged, and then the
 * locale is left as it was. init must run before setLocaleForLanguage so that getLocales has a
 * Context to pass.
 */
package com.galdato.shell.settings;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    private static final String TAG = "LanguageManager";

    private static Context context;
    
    /**
     * Both getters read Locale.getDefault(), so they report this process's default locale.
     */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
    
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
    
    /**
     * Calls the static getAllAssetLocales(context, false) and then getLocale on each returned
     * item. Items that do not yield a Locale are skipped with a warning. On any exception it
     * returns whatever was collected so far, possibly an empty list, but never null.
     */
    private static List<Locale> getLocales() {
        List<Locale> result = new ArrayList<>();
        
        // Android localization helper needs a few reflective calls here.
        try {
            final Class<?> localePicker = Class.forName("com.android.internal.app.LocalePicker"); 
            final Class<?> localeInfo = Class.forName("com.android.internal.app.LocalePicker$LocaleInfo");
            final Method getAllAssetLocales = localePicker.getMethod(
                    "getAllAssetLocales", Context.class, boolean.class);
            final Method getLocaleAgain = localeInfo.getMethod("getLocale");
            
            Object output = getAllAssetLocales.invoke(null, context, false);
            if (output instanceof List<?>) {
                List<?> list = (List<?>)output;
                final int size = list.size();
                for (int i = 0; i < size; ++i) {
                    output = getLocaleAgain.invoke(list.get(i));
                    if (output instanceof Locale) {
                        result.add((Locale)output);
                    } else {
                        warn("Invalid list item type of output of LocalePicker.getAllAssetLocales()");
                    }
                }
            } else {
                warn("Invalid output type of LocalePicker.getAllAssetLocales()");
            }
        } catch (Exception e) {
            warn("Exception in LocalePicker.getAllAssetLocales() or .getLocale(): %s", e.getMessage());
            e.printStackTrace();
        }
        
        return result;
    }
    
    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }
    
    public static void init(Context context) {
        LanguageManager.context = context;
    }
    
    /**
     * Scores 0 for no match, 1 for a language-only match and 2 for a preferred match. With a
     * non-empty prefCountry, only that country scores 2. With an empty one, en, es, fr, pt and zh
     * prefer US, ES, FR, PT and CN, and any other language scores 2 for every country; "he" also
     * scores 2 against the "iw" code. Example: "en" with "" gives en_GB 1 and en_US 2. prefCountry
     * must not be null, since its length is read.
     */
    private static int matchLocaleWithLang(Locale loc, String lang, String prefCountry) {
        String localeLang = loc.getLanguage();
        if (lang.equalsIgnoreCase(localeLang)) {
            String localeCountry = loc.getCountry();
            if (prefCountry.length() > 0) {
                if (prefCountry.equalsIgnoreCase(localeCountry))
                    return 2;
                return 1;
            }
            if ("en".equalsIgnoreCase(localeLang)) {
                if ("us".equalsIgnoreCase(localeCountry))
                    return 2;
                return 1;
            } else if ("es".equalsIgnoreCase(localeLang)) {
                if ("es".equalsIgnoreCase(localeCountry))
                    return 2;
                return 1;
            } else if ("fr".equalsIgnoreCase(localeLang)) {
                if ("fr".equalsIgnoreCase(localeCountry))
                    return 2;
                return 1;
            } else if ("pt".equalsIgnoreCase(localeLang)) {
                if ("pt".equalsIgnoreCase(localeCountry))
                    return 2;
                return 1;
            } else if ("zh".equalsIgnoreCase(localeLang)) {
                if ("cn".equalsIgnoreCase(localeCountry))
                    return 2;
                return 1;
            }
            return 2;
        } else if ("he".equalsIgnoreCase(lang) && "iw".equalsIgnoreCase(localeLang)) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Failures are logged only, so a caller cannot tell whether the locale was applied.
     */
    private static void setLocale(Locale loc) {
        // Do the same but with reflection:
        // LocalePicker.updateLocale(Locale);
        try {
            final Class<?> localePicker = Class.forName("com.android.internal.app.LocalePicker");
            Method updateLocale = localePicker.getMethod("updateLocale", Locale.class);
            updateLocale.invoke(null, loc);
        } catch (Exception e) {
            warn("Exception in LocalePicker.updateLocale(): %s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Scans in list order: the first score-2 locale wins at once, otherwise the first score-1
     * locale is used. With no match at all, it only logs a warning and the locale is not changed.
     */
    public static void setLocaleForLanguage(String lang, String prefCountry) {
        info("Setting language to %s (prefer country: %s)", lang, prefCountry);
        Locale candidateLoc = null;
        final List<Locale> locales = getLocales();
        final int size = locales.size();

        // Find an appropriate locale by provided language.
        // Prefer provided country if more than one country per one language is supported.
        for (int i = 0; i < size; ++i) {
            Locale loc = locales.get(i);
            int match = matchLocaleWithLang(loc, lang, prefCountry);
            if (match == 2) {
                candidateLoc = loc;
                break;
            } else if (match == 1 && candidateLoc == null) {
                candidateLoc = loc;
            }
        }
        
        if (candidateLoc == null) {
            warn("Locale not found");
            return;
        }
        
        info("Setting locale to %s", candidateLoc);

        setLocale(candidateLoc);
    }

    private static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }
}
