/*
 * Holds an issued mac token as immutable, serializable data with Joda DateTime timestamps. create
 * derives createdAt and an optional expiry from the raw response, and isExpired checks that expiry
 * against the current time. The two string forms differ only in whether the access token and mac
 * key are shown.
 */
package tv.velbedex.api.oauth;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.Serializable;

import org.joda.time.DateTime;

public class VelbedexOAuthMacToken implements Serializable {
	public final String tokenType;
	public final String accessToken;
	public final String macAlgorithm;
	public final String macKey;
	public final DateTime createdAt;
	public final Optional<DateTime> expiresAt;

	// --------------------------------------------------

	public static VelbedexOAuthMacToken create(MacToken macToken) {
		// created_at counts seconds from the epoch; for example created_at 90 with expires_in 3600
		// gives an expiry 3690 seconds after the epoch.
		DateTime createdAt = new DateTime(0L).plusSeconds(macToken.created_at);
		Optional<DateTime> expiresAt;
		// A missing expires_in leaves expiresAt absent, and such a token is never reported as
		// expired.
		if (macToken.expires_in != null) {
			expiresAt = Optional.of(createdAt.plusSeconds(macToken.expires_in));
		} else {
			expiresAt = Optional.absent();
		}

		return new VelbedexOAuthMacToken(
				macToken.token_type,
				macToken.access_token,
				macToken.mac_algorithm,
				macToken.mac_key,
				createdAt,
				expiresAt);
	}

	public VelbedexOAuthMacToken(String tokenType, String accessToken, String macAlgorithm, String macKey, DateTime createdAt, Optional<DateTime> expiresAt) {
		this.tokenType = tokenType;
		this.accessToken = accessToken;
		this.macAlgorithm = macAlgorithm;
		this.macKey = macKey;
		this.createdAt = createdAt;
		this.expiresAt = expiresAt;
	}

	// --------------------------------------------------

	public boolean isExpired() {
		// Compares against the current clock at each call, so the same object can flip from false
		// to true over time.
		return expiresAt.isPresent() && expiresAt.get().isBeforeNow();
	}

	@Override
	public String toString() {
		// Masks accessToken and macKey with "****"; toStringUnsafe prints the real values.
		return toStringFinish(
			MoreObjects.toStringHelper(this)
				.add("accessToken", "****")
				.add("macKey", "****")
		);
	}

	public String toStringUnsafe() {
		return toStringFinish(
			MoreObjects.toStringHelper(this)
				.add("accessToken", accessToken)
				.add("macKey", macKey)
		);
	}

	/**
	 * Appends the remaining fields shared by both string forms after the token fields.
	 */
	private String toStringFinish(MoreObjects.ToStringHelper tsh) {
		return tsh
			.add("macAlgorithm", macAlgorithm)
			.add("tokenType", tokenType)
			.add("createdAt", createdAt)
			.add("expiresAt", expiresAt)
			.toString();
	}
}
