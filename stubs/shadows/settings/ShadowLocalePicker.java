// Stand-in for the system side of com.android.internal.app.LocalePicker.updateLocale: under
// Robolectric there is no activity manager to take the new configuration. As the system does for
// the app's process, the chosen locale becomes the default locale and the app's configuration
// locale.
package shadows.settings;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;


import com.android.internal.app.LocalePicker;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

@Implements(LocalePicker.class)
public class ShadowLocalePicker {
    @Implementation
    protected static void updateLocale(Locale locale) {
        Locale.setDefault(locale);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocales(new LocaleList(locale));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
