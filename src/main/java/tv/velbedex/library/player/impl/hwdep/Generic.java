/*
 * Default device hooks that force neither audio nor video to software decoding.
 */
package tv.velbedex.library.player.impl.hwdep;

class Generic {
	
	boolean forceSoftwareAudioDecode() {
		return false;
	}
	
	boolean forceSoftwareVideoDecode() {
		return false;
	}
}
