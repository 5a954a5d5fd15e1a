package tv.velbedex.ve.remoteservice.data;

/**
 * Networks a social stream message is posted to.
 */
public enum SocialNetworks {
	Velbedex
}
