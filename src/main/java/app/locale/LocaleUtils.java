/*
 * Reads the current locale from a Context's resource configuration and passes its country and
 * language codes to the AtomManager singleton's config builder. updateLocale first re-initialises
 * AtomManager with the context and then reports the locale, so the codes are applied after that
 * initialisation.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.atom.AtomManager;

import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * <p>
 *     Locale工具类
 * </p>
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LocaleUtils {

    public static void resetAtom() {
        AtomManager.getInstance().initSmidAndOaid();
    }

    @Nullable
    public static Locale getLocale(@NonNull Context context) {
        Resources resources = context.getResources();
        // Returns null instead of throwing when resources or configuration is missing, so callers
        // must handle a null locale.
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                return configuration.locale;
            }
        }
        return null;
    }

    public static void updateLocale(@NonNull Context context) {
        AtomManager.getInstance().initWithoutSzlm(context);

        reportLocale(context);
    }

    public static void reportLocale(@NonNull Context context) {
        Locale locale = getLocale(context);
        // With no locale the config builder is never created or applied.
        if (locale != null) {
            String country = locale.getCountry();
            String lang = locale.getLanguage();

            AtomManager.getInstance().newConfigBuilder().setLcaCoun(country).setLcaLang(lang).apply();
        }
    }
}
