/*
 * Samsung profile that supplies per-camera high-quality broadcast video modes from a table built
 * at class load, and turns high-quality broadcast back on after Samsung switches it off.
 */
package tv.velbedex.android.client;

import com.google.common.collect.ImmutableList;

import java.util.EnumMap;
import java.util.List;

import tv.velbedex.velbedex.helper.VelbedexCamera;

class NexusS extends Samsung {

	private static final EnumMap<VelbedexCamera.CameraType, List<MediaRecorderResolution>> hqBroadcasterVideoModes;

	static {
		final EnumMap<VelbedexCamera.CameraType, List<MediaRecorderResolution>> hqVideoModes = new EnumMap<VelbedexCamera.CameraType, List<MediaRecorderResolution>>(VelbedexCamera.CameraType.class);
		hqVideoModes.put(VelbedexCamera.CameraType.DEFAULT, ImmutableList.of(MediaRecorderResolution.VIDEO_320x240, MediaRecorderResolution.VIDEO_640x480, MediaRecorderResolution.VIDEO_720x480));
		// front camera uses the same modes as the default one
		hqVideoModes.put(VelbedexCamera.CameraType.FRONT_FACING, hqVideoModes.get(VelbedexCamera.CameraType.DEFAULT));
		hqBroadcasterVideoModes = hqVideoModes;
	}

	@Override List<MediaRecorderResolution> hqBroadcasterVideoModes(VelbedexCamera.CameraType cameraType) {
		// Camera types other than DEFAULT and FRONT_FACING map to null.
		return hqBroadcasterVideoModes.get(cameraType);
	}

	/**
	 * Overrides the false returned by Samsung.
	 */
	@Override boolean supportsHQBroadcast() {
		return true;
	}
}
