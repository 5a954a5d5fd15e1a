package tv.velbedex.android.client;

/**
 * Mediarecorder helpers.
 */
public class MediaRecorderUtils {
  /**
   * These are identifiers, not pixel counts.
   */
  public static final int VIDEO_320x240 = 1;
  public static final int VIDEO_640x480 = 2;
  public static final int VIDEO_720x480 = 3;
  public static final int VIDEO_800x480 = 4;
  public static final int VIDEO_1080x720 = 5;
  public static final int VIDEO_1280x720 = 6;

  /**
   * Calculates needed video width.
   * @param  videoResolutionId The video resolution identifier.
   * @return The video width, or 0 if the identifier is not supported.
   */
  public static int getVideoWidth(final int videoResolutionId) {
    // Only the four identifiers with a case give a width. Every other value, including
    // VIDEO_1080x720 and VIDEO_1280x720, returns 0, so callers must handle 0.
    int videoWidth = 0;

    switch(videoResolutionId) {
      case VIDEO_320x240:
        videoWidth = 320;
        break;
      case VIDEO_640x480:
        videoWidth = 640;
        break;
      case VIDEO_720x480:
        videoWidth = 720;
        break;
      case VIDEO_800x480:
        videoWidth = 800;
        break;
      default:
        break;
    }

    return videoWidth;
  }

  /**
   * Calculates needed video height.
   * @param  videoResolutionId The video resolution identifier.
   * @return The video height, or 0 if the identifier is not supported.
   */
  public static int getVideoHeight(final int videoResolutionId) {
    // Gives 0 for exactly the same identifiers as getVideoWidth, so width and height are either
    // both set or both 0.
    int videoHeight = 0;

    switch(videoResolutionId) {
      case VIDEO_320x240:
        videoHeight = 240;
        break;
      case VIDEO_640x480:
        videoHeight = 480;
        break;
      case VIDEO_720x480:
        videoHeight = 480;
        break;
      case VIDEO_800x480:
        videoHeight = 480;
        break;
      default:
        break;
    }

    return videoHeight;
  }
}
