/*
 * Holds the user's current premium benefits and tells weakly held listeners whenever they are
 * replaced; a reset goes through set like any new value. A timestamp marks when benefits were last
 * set, isUptodate reports whether that was within ten minutes, and invalidate backdates it so the
 * next check fails. Queries delegate to the current UserBenefits object, and a listener gets the
 * current state as soon as it is added.
 */
package tv.velbedex.loginmodule;

import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.WeakHashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.gateway.MarketPurchaseGateway.UserAccountType;

public final class PremiumMembershipStatus {

    private static final Logger logger = LoggerFactory.getLogger(PremiumMembershipStatus.class);
    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    private static final long UPTODATE_TIMEOUT = 1000L * 60L * 10L;

    /**
     * Keys are held weakly, so a listener nothing else references can be collected and drops out
     * without removeListener; the Void values are unused.
     */
    private final WeakHashMap<OnBenefitsChangedListener, Void> listeners = new WeakHashMap<OnBenefitsChangedListener, Void>();

    /**
     * Starting state: a basic account with every flag false and both dates at the epoch, the same
     * values reset() sets.
     */
    private UserBenefits mUserBenefits = new UserBenefits(UserAccountType.BASIC, false, false, false, new Date(0L), new Date(0L), false, false);

    private DateTime timestamp = DateTime.now();

    public synchronized void addListener(final OnBenefitsChangedListener listener) {
        listeners.put(listener, null);
        notifyListener(listener);
    }

    public synchronized void removeListener(final OnBenefitsChangedListener listener) {
        listeners.remove(listener);
    }

    public void set(UserBenefits benefits) {
        logger.debug(">> PremiumMembershipStatus.set()");
        mUserBenefits = benefits;
        timestamp = DateTime.now();
        notifyListeners();
    }

    public void reset() {
        logger.debug(">> PremiumMembershipStatus.reset()");
        set(new UserBenefits(UserAccountType.BASIC, false, false, false, new Date(0L), new Date(0L), false, false));
    }

    public boolean isAdFreeView() {
        return mUserBenefits.isAdFreeView();
    }

    public boolean isUptodate() {
        // Set at time t, benefits count as up to date while now is before t + 600000 ms;
        // isAfterNow is strict, so at exactly that instant it is already false.
        return this.timestamp.plus(UPTODATE_TIMEOUT).isAfterNow();
    }

    public void invalidate() {
        // Backdating by exactly the timeout makes timestamp plus timeout equal to now, which
        // isAfterNow rejects, so isUptodate turns false at once.
        this.timestamp = new DateTime().minus(UPTODATE_TIMEOUT);
    }

    public boolean isPremiumsocialStream() {
        return mUserBenefits.isPremiumsocialStream();
    }

    public boolean isPremiumUserProfile() {
        return mUserBenefits.isPremiumUserProfile();
    }

    public boolean isExpiring() {
        // True when the membership is not recurring or is cancelled; only a recurring, uncancelled
        // membership counts as not expiring.
        return !mUserBenefits.isRecurring() || mUserBenefits.isCancelled();
    }

    public UserAccountType getUserAccountType() {
        return mUserBenefits.getUserAccountType();
    }

    public Date getPremiumMembershipStartDate() {
        return mUserBenefits.getPremiumMembershipStartDate();
    }

    public Date getPremiumMembershipExpirityDate() {
        return mUserBenefits.getPremiumMembershipExpirityDate();
    }

    private synchronized void notifyListeners() {
        // Make a safe listener copy because the original one might change as we dispatch callbacks
        final ImmutableSet<OnBenefitsChangedListener> immutableListeners = ImmutableSet.copyOf(listeners.keySet());
        for (final OnBenefitsChangedListener listener : immutableListeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(final OnBenefitsChangedListener listener) {
        listener.onBenefitsChanged(this);
    }

    /**
     * @return true if user has an active premium subscription
     */
    public boolean isPremiumUser() {
        return mUserBenefits.isPremiumUser();
    }


    /**
     * @return true if user has cancelled premium membership
     */
    public boolean isCancelled() {
        return mUserBenefits.isCancelled();
    }


    /**
     * @return true if premium membership is renewed automatically
     */
    public boolean isRecurring() {
        return mUserBenefits.isRecurring();
    }

    public interface OnBenefitsChangedListener {
        void onBenefitsChanged(PremiumMembershipStatus premiumMembershipStatus);
    }
}
