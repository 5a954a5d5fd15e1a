/*
 * Channel broadcast states; Gson matches JSON strings to these constant names.
 */
package tv.velbedex.api.data;

public enum ChannelStatus { live, offair }
