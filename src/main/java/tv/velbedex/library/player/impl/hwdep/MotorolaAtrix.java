/*
 * Device subclass that forces software audio decoding and keeps the default for video.
 */
package tv.velbedex.library.player.impl.hwdep;

final class MotorolaAtrix extends Generic {
	@Override
	boolean forceSoftwareAudioDecode() {
		return true;
	}
}
