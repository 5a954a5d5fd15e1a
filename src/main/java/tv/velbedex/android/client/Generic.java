/*
 * Holds default hardware settings: NellyMoser sample rates in a fixed order, the camera types to
 * probe, and autofocus support, which is reported only for the phone user interface.
 */
package tv.velbedex.android.client;

import java.util.List;

import tv.velbedex.bcencoder.mediarecording.CameraType;

class Generic {
	
	private final List<Integer> nellyMoserSampleRates = HWDep.asList(new Integer[]{16000, 11025, 22050, 8000, 44100 });
	
	private final List<CameraType> cameraTypesToCheck = HWDep.asList(new CameraType[]{CameraType.DEFAULT, CameraType.FRONT_FACING});

	List<Integer> nellyMoserSampleRates(){
		return nellyMoserSampleRates;
	}
	
	boolean isAutoFocusSupported(){
		return HWDep.getUserInterface() == HWDep.UserInterface.Phone;
	}
	
	List<CameraType> cameraTypesToCheck(){
		return cameraTypesToCheck;
	}
}
