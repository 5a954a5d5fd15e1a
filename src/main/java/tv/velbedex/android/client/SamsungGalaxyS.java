/*
 * Samsung profile limiting cameraTypesToCheck to the default camera alone, through one immutable
 * list returned on every call.
 */
package tv.velbedex.android.client;

import com.google.common.collect.ImmutableList;

import java.util.List;

import tv.velbedex.velbedex.helper.VelbedexCamera;

class SamsungGalaxyS extends Samsung {

	private final List<VelbedexCamera.CameraType> cameraTypesToCheck = ImmutableList.of(VelbedexCamera.CameraType.DEFAULT);
	
	@Override List<VelbedexCamera.CameraType> cameraTypesToCheck() {
		return cameraTypesToCheck;
	}
}
