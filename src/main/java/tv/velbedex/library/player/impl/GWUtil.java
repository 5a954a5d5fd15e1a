/*
 * Provides a device identifier that survives app restarts by keeping it in private shared
 * preferences, and narrows the default locale or language to a small supported set. Locales and
 * languages outside that set become US English, except that the URL variant returns its locale
 * unchanged.
 */
package tv.velbedex.library.player.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Objects;
import quince.Strings;

public class GWUtil {
    private static final Logger logger = LoggerFactory.getLogger(GWUtil.class);

    private GWUtil() {
    }

    private static final String UUID_PREF_NAME = "uuid_pref";
    private static final String KEY_UUID = "UUID";
    /**
     * In-memory cache of the device id; once it is filled, later calls in the same process never
     * read preferences again.
     */
    private static String uuid;

    public static String getDeviceUUID(Context context) {
        // The stored value is read only on the first call, or if the cached value is still null or
        // empty.
        if (Strings.isNullOrEmpty(uuid)) {
            SharedPreferences uuidPref = context.getSharedPreferences(UUID_PREF_NAME, Context.MODE_PRIVATE);
            uuid = uuidPref.getString(KEY_UUID, null);
            if (Strings.isNullOrEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                logger.info("Created new UUID: {}", uuid);
                // commit writes synchronously, so the same id is found on later launches.
                uuidPref.edit().putString(KEY_UUID, uuid).commit();
            }
        }
        return uuid;
    }

    /**
     * Spain has no Locale constant, so this instance is used for comparison instead.
     */
    private static Locale locEs = new Locale("es", "ES");

    public static final Locale getFixedupLocale() {
        return fixupLocale(Locale.getDefault());
    }

    // Falls back to US for any locale other than US, Japan, Korea or Spain
    public static final Locale fixupLocale(Locale locale) {
        // Whole locales are compared, country included: es_MX passes both checks and becomes
        // en_US, while ja_JP is kept.
        if (!Objects.equal(locale, Locale.US) && !Objects.equal(locale, Locale.JAPAN) && !Objects.equal(locale, Locale.KOREA)) {
            if (!Objects.equal(locale, locEs)) {
                locale = Locale.US;
            }
        }
        return locale;
    }

    public static final Locale getFixedupLocaleURL() {
        return fixupLocaleURL(Locale.getDefault());
    }

    /**
     * Returns its input unchanged, so getFixedupLocaleURL yields the default locale as is.
     */
    public static final Locale fixupLocaleURL(Locale locale) {
        return locale;
    }

    public static String getFixedupLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Only the language is checked, so es_MX keeps "es" here even though fixupLocale maps it
        // to US; "fr" becomes "en".
        if (!"es".equals(language) && !"ja".equals(language) && !"ko".equals(language)) {
            language = "en";
        }
        return language;
    }

}
