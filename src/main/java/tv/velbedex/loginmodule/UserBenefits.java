/*
 * Holds the user's benefit names, three flags derived from them and the membership details. It is
 * built either from raw names, with membership details set to defaults (BASIC, epoch dates, not
 * cancelled, not recurring), or from gateway flags, from which the names are rebuilt; extract
 * turns a gateway result into the latter form. Equality and hash depend only on the name set, so
 * two values with the same names but different account types or dates are equal, and the poller
 * and session then treat them as unchanged. The names can be stored as a set and turned back into
 * an equal value.
 */
package tv.velbedex.loginmodule;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

import tv.velbedex.gateway.GetUserBenefitsCall;
import tv.velbedex.gateway.MarketPurchaseGateway.UserAccountType;

public class UserBenefits implements Serializable {

	public UserBenefits(@Nullable Collection<String> benefits) {
		if (benefits != null) {
			// Copies the names into a new set, so duplicates collapse, names match
			// case-sensitively, and later changes to the caller's collection do not show.
			this.benefits = Collections.unmodifiableSet(new HashSet<String>(benefits));
		} else {
			this.benefits = Collections.emptySet();
		}
		// @formatter:off
		this.adFreeView = benefits != null && benefits.contains(adFreeKey);
		// @formatter:on
		this.premiumSocialStream = this.benefits.contains(premiumSocialStreamKey);
		this.premiumUserProfile = this.benefits.contains(premiumUserProfileKey);
		// Raw names carry no membership data, so isPremiumUser is false and both dates are the
		// epoch.
		this.userAccountType = UserAccountType.BASIC;
		this.premiumMembershipStartDate = new Date(0L);
		this.premiumMembershipExpirityDate = new Date(0L);
		this.cancelled = false;
		this.recurring = false;
	}

	/**
	 * Membership details as the purchase gateway reports them. The benefit names are derived from
	 * the three flags.
	 */
	public UserBenefits(UserAccountType userAccountType, boolean adFreeView, boolean premiumSocialStream,
						boolean premiumUserProfile, Date premiumMembershipStartDate, Date premiumMembershipExpirityDate,
						boolean cancelled, boolean recurring) {
		// For example flags true, false, true give the names adfreeview and premiumuserprofile.
		Set<String> names = new HashSet<String>();
		if (adFreeView) {
			names.add(adFreeKey);
		}
		if (premiumSocialStream) {
			names.add(premiumSocialStreamKey);
		}
		if (premiumUserProfile) {
			names.add(premiumUserProfileKey);
		}
		this.benefits = Collections.unmodifiableSet(names);
		this.adFreeView = adFreeView;
		this.premiumSocialStream = premiumSocialStream;
		this.premiumUserProfile = premiumUserProfile;
		this.userAccountType = userAccountType;
		this.premiumMembershipStartDate = premiumMembershipStartDate;
		this.premiumMembershipExpirityDate = premiumMembershipExpirityDate;
		this.cancelled = cancelled;
		this.recurring = recurring;
	}

	/**
	 * An unknown account type counts as BASIC, and a missing or unreadable date as the epoch.
	 */
	public static UserBenefits extract(GetUserBenefitsCall.UserBenefitsResult data) {
		UserAccountType accountType = UserAccountType.BASIC;
		if (data.accountType != null) {
			try {
				// Upper-cased with Locale.US, so basic maps to BASIC whatever the device locale; a
				// name that matches no constant falls back to BASIC.
				accountType = UserAccountType.valueOf(data.accountType.toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				accountType = UserAccountType.BASIC;
			}
		}
		// A missing benefits list counts as empty, so all three flags are false.
		Collection<String> names = data.benefits != null ? data.benefits : Collections.<String>emptySet();
		return new UserBenefits(accountType, names.contains(adFreeKey), names.contains(premiumSocialStreamKey),
				names.contains(premiumUserProfileKey), parseDate(data.premiumMembershipStartedAt),
				parseDate(data.premiumMembershipExpiresAt), Boolean.TRUE.equals(data.isCanceled),
				Boolean.TRUE.equals(data.isRecurring));
	}

	private static Date parseDate(@Nullable String date) {
		if (date != null) {
			try {
				// Joda's parse reads ISO 8601 text; text it cannot read throws
				// IllegalArgumentException, which leads to the epoch below.
				return DateTime.parse(date).toDate();
			} catch (IllegalArgumentException e) {
				// falls through to the epoch
			}
		}
		// A new epoch Date on each call, so callers never share one instance.
		return new Date(0L);
	}

	private static final String adFreeKey = "adfreeview";
	private static final String premiumSocialStreamKey = "premiumsocialstream";
	private static final String premiumUserProfileKey = "premiumuserprofile";
	private final boolean adFreeView;
	private final boolean premiumSocialStream;
	private final boolean premiumUserProfile;
	private final UserAccountType userAccountType;
	private final Date premiumMembershipStartDate;
	private final Date premiumMembershipExpirityDate;
	private final boolean cancelled;
	private final boolean recurring;
	
	/**
	 * The set cannot be modified; getBenefits returns it directly.
	 */
	private final Set<String> benefits;

	public Set<String> getBenefits() {
		return benefits;
	}
	
	public boolean isAdFreeView() {
		return adFreeView;
	}

	public boolean isPremiumsocialStream() {
		return premiumSocialStream;
	}

	public boolean isPremiumUserProfile() {
		return premiumUserProfile;
	}

	public UserAccountType getUserAccountType() {
		return userAccountType;
	}

	/**
	 * Any account above BASIC is a premium subscription.
	 */
	public boolean isPremiumUser() {
		return userAccountType != UserAccountType.BASIC;
	}

	public Date getPremiumMembershipStartDate() {
		return premiumMembershipStartDate;
	}

	public Date getPremiumMembershipExpirityDate() {
		return premiumMembershipExpirityDate;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isRecurring() {
		return recurring;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserBenefits other = (UserBenefits) o;
		// Only the names are compared; account type, dates and the cancelled and recurring flags
		// are ignored.
		return benefits.equals(other.benefits);

	}

	@Override
	public int hashCode() {
		// Hash of the names only, consistent with equals.
		return benefits.hashCode();
	}
}
