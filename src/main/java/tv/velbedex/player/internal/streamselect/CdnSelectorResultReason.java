package tv.velbedex.player.internal.streamselect;

/**
 * Why a CdnSelectorResult does or does not carry a server.
 */
public enum CdnSelectorResultReason
{
    Initializing, // no CDN config received yet
    Measuring,
    Selected,
    Exhausted, // no more CDN to use
    NoneAvailable, // no CDN server to select
}
