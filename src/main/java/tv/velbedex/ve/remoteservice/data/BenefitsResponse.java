/*
 * Extends the base response with the account type, benefit names, membership start and expiry kept
 * as unparsed strings, and recurring and canceled flags.
 */
package tv.velbedex.ve.remoteservice.data;

public class BenefitsResponse extends RgwResponse {
	public String premiumMembershipStartedAt;
	public String premiumMembershipExpiresAt;
	public String accountType;
	public String[] benefits;
	public boolean isRecurring;
	public boolean isCanceled;
}
