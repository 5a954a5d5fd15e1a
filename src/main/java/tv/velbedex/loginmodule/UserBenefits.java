package tv.velbedex.loginmodule;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Immutable copy of the benefit names. Equality and hash depend only on this set, and adFreeView
 * is derived from it.
 */
public class UserBenefits implements Serializable {

	/**
	 * Null counts as no benefits. For example, ["adfreeview"] gives isAdFreeView() true, while
	 * null or [] gives false.
	 */
	public UserBenefits(@Nullable Collection<String> benefits) {
		if (benefits != null) {
			this.benefits = Collections.unmodifiableSet(new HashSet<String>(benefits));
		} else {
			this.benefits = Collections.emptySet();
		}
		// @formatter:off
		this.adFreeView = benefits != null && benefits.contains(adFreeKey);
		// @formatter:on
	}

	private static final String adFreeKey = "adfreeview";
	private final boolean adFreeView;
	
	private final Set<String> benefits;

	public Set<String> getBenefits() {
		return benefits;
	}
	
	public boolean isAdFreeView() {
		return adFreeView;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserBenefits other = (UserBenefits) o;
		return benefits.equals(other.benefits);

	}

	@Override
	public int hashCode() {
		return benefits.hashCode();
	}
}
