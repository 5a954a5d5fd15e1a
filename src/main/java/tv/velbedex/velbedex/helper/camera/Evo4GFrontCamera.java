/*
 * Names the jar, class and static no-arg method that AbstractClassLoaderFrontCamera loads and
 * invokes to open this front camera.
 */
package tv.velbedex.velbedex.helper.camera;

public class Evo4GFrontCamera extends AbstractClassLoaderFrontCamera {
		
	@Override
	protected FrontCamParameters getFrontCameraParameters() {
		return new FrontCamParameters(
				"/system/framework/com.sprint.hardware.twinCamDevice.jar", 
				"com.sprint.hardware.twinCamDevice.FrontFacingCamera",
				"getFrontFacingCamera"
				);
	} 
}
