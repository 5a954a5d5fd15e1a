/*
 * Keeps the consumer pair and the request and access token pairs of a Twitter OAuth login in the
 * app's default SharedPreferences, each as a Setting in a store scoped to "twitterSession" and
 * read and written through a StringCryptoConverter. Construction builds the six settings and lets
 * the nested Migrate copy values from older flat "twitter.*" keys. It then resets to the supplied
 * consumer pair unless a complete session is stored. After that the calls run initializeForApp,
 * setRequestTokenData, then setAccessTokenData, and each step clears the token pair that no longer
 * applies.
 */
package tv.velbedex.twitterapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

import quince.Strings;

import tv.velbedex.converter.StringCryptoConverter;
import tv.velbedex.settings.Setting;
import tv.velbedex.settings.SettingsStore;
import tv.velbedex.settings.SharedPreferencesPersistence;

public class TwitterSession implements Serializable {
    private final SettingsStore settingsStore;

    private final Setting<String> consumerKey;
    private final Setting<String> consumerSecret;

    private final Setting<String> requestToken;
    private final Setting<String> requestTokenSecret;

    private final Setting<String> accessToken;
    private final Setting<String> accessTokenSecret;

    /**
     * Example: if the consumer pair and access pair are all stored and non-empty, the stored
     * consumer pair is kept even when newConsumerKey differs; if only a request pair is stored,
     * initializeForApp runs and clears it.
     */
    public TwitterSession(final Context context, final String newConsumerKey, final String newConsumerSecret) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        settingsStore = new SettingsStore(new SharedPreferencesPersistence(prefs), "twitterSession");

        final StringCryptoConverter cryptoConverter = new StringCryptoConverter();
        consumerKey = settingsStore.setting("consumerKey", "", cryptoConverter);
        consumerSecret = settingsStore.setting("consumerSecret", "", cryptoConverter);
        requestToken = settingsStore.setting("requestToken", "", cryptoConverter);
        requestTokenSecret = settingsStore.setting("requestTokenSecret", "", cryptoConverter);
        accessToken = settingsStore.setting("accessToken", "", cryptoConverter);
        accessTokenSecret = settingsStore.setting("accessTokenSecret", "", cryptoConverter);

        // Migrate reads and writes the settings directly, so it must run after all six exist and
        // before the check below, so that migrated values count toward that check.
        Migrate.migrate(this, prefs);

        // A login that is still in progress (request pair stored, no access pair) fails this
        // check, so building a new session discards it.
        if (!isInitializedForApp() || !isInitializedSession()) {
            // when session is not ok we init for app
            initializeForApp(newConsumerKey, newConsumerSecret);
        }
    }

    public boolean isInitializedForApp() {
        return !Strings.isNullOrEmpty(consumerKey.get()) && !Strings.isNullOrEmpty(consumerSecret.get());
    }

    /**
     * Looks only at the access pair, so a complete session needs this and isInitializedForApp
     * together.
     */
    public boolean isInitializedSession() {
        return !Strings.isNullOrEmpty(accessToken.get()) && !Strings.isNullOrEmpty(accessTokenSecret.get());
    }

    /**
     * Starts a fresh login by clearing both token pairs, so no earlier token stays paired with the
     * new consumer values; returns this for chaining.
     */
    public TwitterSession initializeForApp(final String newConsumerKey, final String newConsumerSecret) {
        consumerKey.set(newConsumerKey);
        consumerSecret.set(newConsumerSecret);

        requestToken.unset();
        requestTokenSecret.unset();

        accessToken.unset();
        accessTokenSecret.unset();
        return this;
    }

    /**
     * Clears any access pair, so isInitializedSession stays false until setAccessTokenData runs.
     */
    public TwitterSession setRequestTokenData(final String newRequestToken, final String newRequestTokenSecret) {

        requestToken.set(newRequestToken);
        requestTokenSecret.set(newRequestTokenSecret);

        accessToken.unset();
        accessTokenSecret.unset();
        return this;
    }

    /**
     * The request pair is only needed until the access pair arrives, so it is cleared here.
     */
    public TwitterSession setAccessTokenData(final String newAccessToken, final String newAccessTokenSecret) {

        requestToken.unset();
        requestTokenSecret.unset();

        accessToken.set(newAccessToken);
        accessTokenSecret.set(newAccessTokenSecret);
        return this;
    }

    /**
     * Unlike initializeForApp, this leaves the consumer pair in place, so isInitializedForApp
     * keeps its value.
     */
    public void logout() {
        requestToken.unset();
        requestTokenSecret.unset();

        accessToken.unset();
        accessTokenSecret.unset();
    }

    public String getConsumerKey() {
        return consumerKey.get();
    }

    public String getConsumerSecret() {
        return consumerSecret.get();
    }

    public String getRequestToken() {
        return requestToken.get();
    }

    public String getRequestTokenSecret() {
        return requestTokenSecret.get();
    }

    public String getAccessToken() {
        return accessToken.get();
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret.get();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        final String cname = TwitterSession.class.getSimpleName();

        // The access token is printed as stored, its secret is replaced by a fixed mask, and
        // consumer and request values are not printed.
        if(isInitializedSession()) {
            sb.append(cname);
            sb.append("\n\taccessToken: "            ).append(accessToken.get());
            sb.append("\n\taccessTokenSecret: "      ).append("********");
        } else {
            sb.append(cname).append(": uninitialized");
        }

        return sb.toString();
    }

    /**
     * Moves values stored under plain "twitter.*" keys of the same preferences into the settings
     * store; userId and screenName are only removed, never copied.
     */
    static class Migrate {
        private static final String PREFKEY_TWITTER_CONSUMERKEY          = "twitter.consumerKey";
        private static final String PREFKEY_TWITTER_CONSUMERSECRET       = "twitter.consumerSecret";
        private static final String PREFKEY_TWITTER_ACCESSTOKEN          = "twitter.accessToken";
        private static final String PREFKEY_TWITTER_ACCESSTOKENSECRET    = "twitter.accessTokenSecret";
        private static final String PREFKEY_TWITTER_USERID               = "twitter.userId";
        private static final String PREFKEY_TWITTER_SCREENNAME           = "twitter.screenName";

        private Migrate() {}

        static final void migrate(final TwitterSession session, final SharedPreferences prefs) {
            // Skipped when all four values are already stored, so legacy keys never overwrite an
            // existing session.
            if (!isSessionOk(session)) {
                final SharedPreferences.Editor editor = prefs.edit();

                // Each legacy value is copied when non-empty and otherwise the setting is unset,
                // and its key is removed either way; with no legacy keys left, for instance, both
                // consumer settings end up unset.
                final String prefkeyConsumerKey = prefs.getString(PREFKEY_TWITTER_CONSUMERKEY, null);
                if (!Strings.isNullOrEmpty(prefkeyConsumerKey)) {
                    session.consumerKey.set(prefkeyConsumerKey);
                } else {
                    session.consumerKey.unset();
                }
                editor.remove(PREFKEY_TWITTER_CONSUMERKEY);

                final String prefkeyConsumerSecret = prefs.getString(PREFKEY_TWITTER_CONSUMERSECRET, null);
                if (!Strings.isNullOrEmpty(prefkeyConsumerSecret)) {
                    session.consumerSecret.set(prefkeyConsumerSecret);
                } else {
                    session.consumerSecret.unset();
                }
                editor.remove(PREFKEY_TWITTER_CONSUMERSECRET);

                final String prefkeyAccessToken = prefs.getString(PREFKEY_TWITTER_ACCESSTOKEN, null);
                if (!Strings.isNullOrEmpty(prefkeyAccessToken)) {
                    session.accessToken.set(prefkeyAccessToken);
                } else {
                    session.accessToken.unset();
                }
                editor.remove(PREFKEY_TWITTER_ACCESSTOKEN);

                final String prefkeyAccessTokenSecret = prefs.getString(PREFKEY_TWITTER_ACCESSTOKENSECRET, null);
                if (!Strings.isNullOrEmpty(prefkeyAccessTokenSecret)) {
                    session.accessTokenSecret.set(prefkeyAccessTokenSecret);
                } else {
                    session.accessTokenSecret.unset();
                }
                editor.remove(PREFKEY_TWITTER_ACCESSTOKENSECRET);

                editor.remove(PREFKEY_TWITTER_USERID);
                editor.remove(PREFKEY_TWITTER_SCREENNAME);

                // commit writes synchronously, so the legacy keys are gone before construction
                // continues.
                editor.commit();

                // A partial result keeps only the consumer pair; the constructor's check that
                // follows then resets it anyway.
                if (!isSessionOk(session)) {
                    session.logout();
                }
            }
        }

        static final boolean isSessionOk(final TwitterSession session) {
            return (
                            !Strings.isNullOrEmpty(session.consumerKey.get())
                            && !Strings.isNullOrEmpty(session.consumerSecret.get())
                            && !Strings.isNullOrEmpty(session.accessToken.get())
                            && !Strings.isNullOrEmpty(session.accessTokenSecret.get())
            );
        }
    }

}
