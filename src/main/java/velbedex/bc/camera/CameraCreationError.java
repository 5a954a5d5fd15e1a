package velbedex.bc.camera;

/**
 * The camera could not be opened or set up for the requested encoder path.
 */
public class CameraCreationError extends Exception {

	public CameraCreationError(String message) {
		super(message);
	}
}
