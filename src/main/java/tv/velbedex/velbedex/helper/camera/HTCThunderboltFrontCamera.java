/*
 * Names the jar, class and static no-arg method that AbstractClassLoaderFrontCamera loads and
 * invokes for this front camera.
 */
package tv.velbedex.velbedex.helper.camera;

public class HTCThunderboltFrontCamera extends AbstractClassLoaderFrontCamera {
	
	@Override
	protected FrontCamParameters getFrontCameraParameters() {
		return new FrontCamParameters(
				"/system/framework/com.htc.hardware.twinCamDevice.jar", 
				"com.htc.hardware.twinCamDevice.FrontFacingCamera", 
				"getFrontFacingCamera"
				);
	}
}
