/*
 * Immutable holder for a phone number that may be absent.
 */
package tv.velbedex.utils;

import com.google.common.base.Optional;

public class PhoneNumber {
  public final Optional<String> phoneNumber;

  public PhoneNumber(Optional<String> phoneNumber) {
    this.phoneNumber = phoneNumber;
  }
}
