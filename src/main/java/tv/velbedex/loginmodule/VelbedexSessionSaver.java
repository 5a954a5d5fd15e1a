/*
 * Writes a session's premium-membership status into SharedPreferences through one Editor created
 * at construction. savePMStatus only stages values and returns the saver so calls can be chained.
 * Nothing reaches storage until commit is called, which writes synchronously.
 */
package tv.velbedex.loginmodule;

import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_ACCOUNT_TYPE;
import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_BENEFIT_ADFREE;
import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_BENEFIT_PREMIUM_SOCIAL_STREAM;
import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_BENEFIT_PREMIUM_USER_PROFILE;
import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_PM_EXPIRITY_DATE;
import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_PM_START_DATE;
import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_PM_STATUS_IS_CANCELLED;
import static tv.velbedex.loginmodule.VelbedexSession.SettingsKey.USER_PM_STATUS_IS_RECURRING;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelbedexSessionSaver {

    private static final Logger logger = LoggerFactory.getLogger(VelbedexSessionSaver.class);
    /**
     * Pattern for the stored membership dates. Formatting uses Locale.US, so digits and separators
     * do not depend on the device locale.
     */
    public static final String DATEFORMAT = "yyyy-MM-DD HH:mm:ss";

    private final VelbedexSession session;
	protected final SharedPreferences.Editor editor;

	protected VelbedexSessionSaver(SharedPreferences settings, VelbedexSession session) {
		this.session = session;
		this.editor = settings.edit();
	}

	void commit() {
		// commit blocks until the values are written and returns a success flag, which is ignored
		// here.
		editor.commit();
	}

    /**
     * Requires session.pmStatus to be non-null. Each value is stored under the name of its
     * SettingsKey constant.
     */
    VelbedexSessionSaver savePMStatus() {
        editor.putString(USER_ACCOUNT_TYPE.name(), session.pmStatus.getUserAccountType().toString());

        editor.putBoolean(USER_BENEFIT_ADFREE.name(), session.pmStatus.isAdFreeView());
        editor.putBoolean(USER_BENEFIT_PREMIUM_SOCIAL_STREAM.name(), session.pmStatus.isPremiumsocialStream());
        editor.putBoolean(USER_BENEFIT_PREMIUM_USER_PROFILE.name(), session.pmStatus.isPremiumUserProfile());
        SimpleDateFormat df = new SimpleDateFormat(DATEFORMAT, Locale.US);
        // Dates are written only when present. A null date leaves any earlier stored value in
        // place rather than clearing it.
        if (session.pmStatus.getPremiumMembershipStartDate() != null) {
            editor.putString(USER_PM_START_DATE.name(), df.format(session.pmStatus.getPremiumMembershipStartDate()));
        }
        if (session.pmStatus.getPremiumMembershipExpirityDate() != null) {
            editor.putString(USER_PM_EXPIRITY_DATE.name(), df.format(session.pmStatus.getPremiumMembershipExpirityDate()));
        }
        editor.putBoolean(USER_PM_STATUS_IS_CANCELLED.name(), session.pmStatus.isCancelled());
        editor.putBoolean(USER_PM_STATUS_IS_RECURRING.name(), session.pmStatus.isRecurring());
        return this;
    }
}
