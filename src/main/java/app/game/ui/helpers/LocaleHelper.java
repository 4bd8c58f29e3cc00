/*
 * Builds a context whose resource lookups, such as strings, follow a chosen language instead of
 * the device's, for activities to pass to super.attachBaseContext.
 */
package app.game.ui.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Returns a context whose resources are those of the given language, such as "en".
     */
    public static Context setLocale(Context context, String languageCode) {
        // This copies the configuration, so the locale change stays off the context that was
        // passed in.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(languageCode));
        return context.createConfigurationContext(configuration);
    }
}
