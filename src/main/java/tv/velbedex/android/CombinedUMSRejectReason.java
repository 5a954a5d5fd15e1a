/*
 * Pairs each library UMSRejectReason, matched by position, with a title resource, a description
 * resource and the reaction the app takes, such as a retry for GWTimeout or a password prompt for
 * PasswordLock. Class loading checks that the constant count matches the library's and that each
 * constant has the same name as the library value at its position, which the ordinal-based valueOf
 * relies on.
 */
package tv.velbedex.android;

import android.content.Context;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.data.UMSRejectReason;

public enum CombinedUMSRejectReason {
  Unknown(R.string.ums_reject_reason_title_unknown, R.string.ums_reject_reason_description_unknown, Reaction.Dialog),
  AuthenticationError(R.string.ums_reject_reason_title_authentication_error, R.string.ums_reject_reason_description_authentication_error, Reaction.Dialog),
  InvalidChannel(R.string.ums_reject_reason_title_invalid_channel, R.string.ums_reject_reason_description_invalid_channel, Reaction.Dialog),
  InvalidMacAge(R.string.ums_reject_reason_title_invalid_mac_age, R.string.ums_reject_reason_description_invalid_mac_age, Reaction.Dialog),
  MacTokenExpired(R.string.ums_reject_reason_title_mac_token_expired, R.string.ums_reject_reason_description_mac_token_expired, Reaction.Dialog),
  GWTimeout(R.string.ums_reject_reason_title_gw_timeout, R.string.ums_reject_reason_description_gw_timeout, Reaction.Retry),
  AgeLock(R.string.ums_reject_reason_title_age_lock, R.string.ums_reject_reason_description_age_lock, Reaction.Dialog),
  GeoLock(R.string.ums_reject_reason_title_geo_lock, R.string.ums_reject_reason_description_geo_lock, Reaction.Dialog),
  HashLock(R.string.ums_reject_reason_title_hash_lock, R.string.ums_reject_reason_description_hash_lock, Reaction.Dialog),
  IPLock(R.string.ums_reject_reason_title_ip_lock, R.string.ums_reject_reason_description_ip_lock, Reaction.Dialog),
  PasswordLock(R.string.ums_reject_reason_title_password_lock, R.string.ums_reject_reason_description_password_lock, Reaction.AskForPassword),
  ReferrerLock(R.string.ums_reject_reason_title_referrer_lock, R.string.ums_reject_reason_description_referrer_lock, Reaction.Dialog),
  GeoLimitLock(R.string.ums_reject_reason_title_geolimit_lock, R.string.ums_reject_reason_description_geolimit_lock, Reaction.Dialog),
  GeneratedPasswordLock(R.string.ums_reject_reason_title_generated_password_lock, R.string.ums_reject_reason_description_generated_password_lock, Reaction.Dialog);

  /**
   * Enum static blocks run after all constants are built, so this count check comes after each
   * constant's name check.
   */
  static
  {
    Assert.assertTrue(CombinedUMSRejectReason.values().length == UMSRejectReason.values().length);
  }

  /**
   * Tells callers how to handle a rejection; only GWTimeout uses Retry and only PasswordLock uses
   * AskForPassword.
   */
  public enum Reaction {
    Dialog,
    AskForPassword,
    Retry
  }

  private final int titleResId;
  private final int descriptionResId;
  private final Reaction reaction;
  /**
   * Initialized before the constructor body runs, which is why the constructor can compare names
   * with it; GWTimeout, at ordinal 5, picks the library value at index 5.
   */
  private final UMSRejectReason rejectReason = UMSRejectReason.values()[ordinal()];

  CombinedUMSRejectReason(int titleResId, int descriptionResId, Reaction behavior) {
    // ensure our reject reasons match with library
    Assert.assertTrue(this.name().equals(this.rejectReason.name()));

    this.titleResId = titleResId;
    this.descriptionResId = descriptionResId;
    this.reaction = behavior;
  }

  public String getTitleString(Context context) {
    return context.getString(titleResId);
  }

  public int getTitleResourceId() {
    return titleResId;
  }

  public String getDescriptionString(Context context) {
    return context.getString(descriptionResId);
  }

  public int getDescriptionResourceId() {
    return descriptionResId;
  }

  public Reaction getReaction() {
    return reaction;
  }

  /**
   * Looks up by position rather than by name, so the declaration order above must follow the
   * library's order: a library value at ordinal 10 maps to PasswordLock.
   */
  public static CombinedUMSRejectReason valueOf(UMSRejectReason umsRejectReason) {
    return CombinedUMSRejectReason.values()[umsRejectReason.ordinal()];
  }
}
