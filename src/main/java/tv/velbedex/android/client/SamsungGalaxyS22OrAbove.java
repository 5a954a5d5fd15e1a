/*
 * Device profile that overrides Generic's camera types to check with a list holding only
 * CameraType.DEFAULT.
 */
package tv.velbedex.android.client;

import java.util.List;

import tv.velbedex.bcencoder.mediarecording.CameraType;

class SamsungGalaxyS22OrAbove extends Generic {

	private final List<CameraType> cameraTypesToCheck = HWDep.listOf(CameraType.DEFAULT);

	@Override List<CameraType> cameraTypesToCheck() { return cameraTypesToCheck; }

}
