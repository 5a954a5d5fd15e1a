/*
 * Device profile that overrides Generic's list of high-quality broadcast video modes per camera
 * type, using a table built once when the class loads.
 */
package tv.velbedex.android.client;

import com.google.common.collect.ImmutableList;

import java.util.EnumMap;
import java.util.List;

import tv.velbedex.velbedex.helper.VelbedexCamera;

class MotorolaTarga extends Generic {

	private static final EnumMap<VelbedexCamera.CameraType, List<MediaRecorderResolution>> hqBroadcasterVideoModes;

	static {
		final EnumMap<VelbedexCamera.CameraType, List<MediaRecorderResolution>> hqVideoModes = new EnumMap<VelbedexCamera.CameraType, List<MediaRecorderResolution>>(VelbedexCamera.CameraType.class);
		hqVideoModes.put(VelbedexCamera.CameraType.DEFAULT, ImmutableList.of(MediaRecorderResolution.VIDEO_320x240, MediaRecorderResolution.VIDEO_640x480, MediaRecorderResolution.VIDEO_720x480));
		// The front-facing camera offers only 640x480, against three sizes for the default camera.
		hqVideoModes.put(VelbedexCamera.CameraType.FRONT_FACING, ImmutableList.of(MediaRecorderResolution.VIDEO_640x480));
		hqBroadcasterVideoModes = hqVideoModes;
	}

	@Override List<MediaRecorderResolution> hqBroadcasterVideoModes(VelbedexCamera.CameraType cameraType) {
		// Camera types absent from the map return null.
		return hqBroadcasterVideoModes.get(cameraType);
	}

}
