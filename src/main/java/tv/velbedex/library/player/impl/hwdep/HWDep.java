package tv.velbedex.library.player.impl.hwdep;

import android.os.Build;

/**
 * Decoding quirks of the device the player runs on, picked once by the device model. Devices
 * without a profile of their own use Generic.
 */
public final class HWDep {

	private static final Generic device = forModel(Build.MODEL);

	private HWDep() {
	}

	static Generic forModel(String model) {
		// The Motorola Atrix 4G reports MB860.
		return "MB860".equals(model) ? new MotorolaAtrix() : new Generic();
	}

	public static boolean forceSoftwareAudioDecode() {
		return device.forceSoftwareAudioDecode();
	}

	public static boolean forceSoftwareVideoDecode() {
		return device.forceSoftwareVideoDecode();
	}
}
