/*
 * Enumerates two camera choices: the default camera and a front-facing one.
 */
package tv.velbedex.bcencoder.mediarecording;

public enum CameraType {
	DEFAULT,
	FRONT_FACING;
}
