package velbedex.bc.camera;

/**
 * The camera a broadcast uses: the default (rear) camera or the front-facing one. Stored in the
 * settings by name.
 */
public enum CameraType {
	DEFAULT,
	FRONT_FACING;
}
