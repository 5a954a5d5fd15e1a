/*
 * Fixed video frame sizes offered to recorders, each exposing its width and height in pixels as
 * public fields.
 */
package tv.velbedex.android.client;

public enum MediaRecorderResolution {

	VIDEO_320x240(320, 240),
	VIDEO_640x480(640, 480),
	VIDEO_720x480(720, 480),
	VIDEO_800x480(800, 480),
	VIDEO_1280x720(1280, 720), ;

	public final int width;
	public final int height;

	private MediaRecorderResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
