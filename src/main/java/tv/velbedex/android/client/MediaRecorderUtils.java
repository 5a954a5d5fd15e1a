package tv.velbedex.android.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.velbedex.recordtest.RecordTester;
import tv.velbedex.velbedex.helper.VelbedexCamera;

import velbedex.bc.camera.CameraType;

/**
 * Mediarecorder helpers.
 */
public class MediaRecorderUtils {

  private static final String JSON_AMR_NB = "amr_nb";
  private static final String JSON_AMR_WB = "amr_wb";
  private static final String JSON_AAC = "aac";
  private static final String JSON_AUDIO_ENCODER = "audio_encoder";

  /**
   * camera name, e.g. "last_configuration_DEFAULT"; the value is "quality:profile".
   */
  private static final String PREF_LAST_CONFIGURATION_KEY = "last_configuration_%s";

  /**
   * The network a recorder configuration is meant for.
   */
  public enum Profile {
    LTE,
    NORMAL
  }

  /**
   * A video mode (one of the VIDEO_* ids) for a network profile.
   */
  public static class RecorderConfiguration implements Serializable {
    private final int quality;
    private final Profile profile;

    public RecorderConfiguration(int quality, Profile profile) {
      this.quality = quality;
      this.profile = profile;
    }

    public int getQuality() {
      return quality;
    }

    public Profile getProfile() {
      return profile;
    }

    public int getWidth() {
      return getVideoWidth(quality);
    }

    public int getHeight() {
      return getVideoHeight(quality);
    }

    @Override
    public String toString() {
      return "RecorderConfiguration [" + getWidth() + "x" + getHeight() + ", " + profile + "]";
    }
  }

  /**
   * The outcome of one video test recording.
   */
  public static class RecorderVideoInfo {
    public int selectedVideoEncoder;
    public boolean resolutionIsSupported;
    /**
     * The H.264 SPS/PPS found in the test recording, or null.
     */
    public byte[] avcConfigFrame;
    public VelbedexCamera.CameraType camera;
    public int quality;
    /**
     * Whether the mode is offered for LTE networks.
     */
    public boolean lte;

    public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      try {
        json.put(RecordTester.JSON_SUPPORTED, resolutionIsSupported);
        json.put(RecordTester.JSON_VIDEO_ENCODER, selectedVideoEncoder);
        json.put(RecordTester.JSON_CAMERA, camera == null ? null : camera.name());
        json.put(RecordTester.JSON_VIDEO_QUALITY, quality);
        if (avcConfigFrame != null) {
          json.put(RecordTester.JSON_CONFIG_FRAME, Base64.encodeToString(avcConfigFrame, Base64.NO_WRAP));
        }
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      return json;
    }
  }

  /**
   * The outcome of the audio encoder tests; selectedAudioEncoder is a MediaRecorder.AudioEncoder
   * value.
   */
  public static class RecorderAudioInfo {
    public boolean supportsAudioAmrNb;
    public boolean supportsAudioAmrWb;
    public boolean supportsAudioAAC;
    public int selectedAudioEncoder;

    public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      try {
        json.put(JSON_AMR_NB, supportsAudioAmrNb);
        json.put(JSON_AMR_WB, supportsAudioAmrWb);
        json.put(JSON_AAC, supportsAudioAAC);
        json.put(JSON_AUDIO_ENCODER, selectedAudioEncoder);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      return json;
    }
  }

  /**
   * Sets the camera's supported preview size closest to the given video mode.
   */
  public static void setClosestPreviewSize(Camera camera, int videoResolutionId) {
    final int width = getVideoWidth(videoResolutionId);
    final int height = getVideoHeight(videoResolutionId);
    Camera.Parameters parameters = camera.getParameters();
    Camera.Size closest = null;
    long closestDistance = Long.MAX_VALUE;
    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
      final long w = size.width - width;
      final long h = size.height - height;
      final long distance = w * w + h * h;
      if (distance < closestDistance) {
        closestDistance = distance;
        closest = size;
      }
    }
    if (closest != null) {
      parameters.setPreviewSize(closest.width, closest.height);
      camera.setParameters(parameters);
    }
  }

  /**
   * The video modes the calibration found working on this camera, for the given profile.
   */
  public static ArrayList<RecorderConfiguration> getSupportedConfigurations(Context context, CameraType camera, Profile profile) {
    ArrayList<RecorderConfiguration> result = new ArrayList<RecorderConfiguration>();
    final VelbedexCamera.CameraType cameraType = VelbedexCamera.CameraType.valueOf(camera.name());
    for (int quality : VIDEO_MODES) {
      final String json = RecordTester.getVideoSupportInfo(context, cameraType, quality);
      if (json != null && isSupported(json)) {
        result.add(new RecorderConfiguration(quality, profile));
      }
    }
    return result;
  }

  private static boolean isSupported(String json) {
    try {
      return new JSONObject(json).optBoolean(RecordTester.JSON_SUPPORTED, false);
    } catch (JSONException e) {
      return false;
    }
  }

  /**
   * Remembers the configuration chosen for the camera.
   */
  public static void setLastUsedConfiguration(Context context, CameraType camera, RecorderConfiguration configuration) {
    SharedPreferences.Editor edit = context.getSharedPreferences(RecordTester.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    edit.putString(String.format(PREF_LAST_CONFIGURATION_KEY, camera.name()),
        configuration.getQuality() + ":" + configuration.getProfile().name());
    edit.commit();
  }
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
   * The video modes a configuration can use, smallest first.
   */
  private static final int[] VIDEO_MODES = {VIDEO_320x240, VIDEO_640x480, VIDEO_720x480, VIDEO_800x480};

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
