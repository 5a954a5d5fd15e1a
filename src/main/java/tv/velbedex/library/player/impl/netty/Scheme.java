/*
 * Picks which pipeline factory NettyHttpClient gives each of its two bootstraps.
 */
package tv.velbedex.library.player.impl.netty;

enum Scheme {
	HTTP,
	HTTPS;
}
