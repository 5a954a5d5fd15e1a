/*
 * Networks a profile or linked account can belong to; Gson matches JSON strings to these constants
 * by exact name.
 */
package tv.velbedex.android.socialstream.data;

public enum NetworkType {
	velbedex, twitter, facebook
}
