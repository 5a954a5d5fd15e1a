/*
 * Reasons passed to onUMSReject when playback is refused, covering authentication, token and
 * timeout problems and a range of locks.
 */
package tv.velbedex.library.player.data;

public enum UMSRejectReason {
  Unknown, AuthenticationError, InvalidChannel, InvalidMacAge, MacTokenExpired, GWTimeout, AgeLock, GeoLock, HashLock,
  IPLock, PasswordLock, ReferrerLock, GeoLimitLock, GeneratedPasswordLock
}
