/*
 * Chooses camera preview, encoding and frame-rate settings around fixed QVGA (320x240), CIF
 * (352x288) and 768x512 sizes and a 15 fps target. The static getPreviewSize picks a size from a
 * supported list, and getEncodedSize maps that choice to the size to encode. Instances wrap a
 * Camera so getFrameRate can pick fps from its supported preview ranges.
 */
package tv.velbedex.velbedex.helper.camera;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;
import tv.velbedex.camera.Camera;

public class PreviewParameters {
    public static final int BASE_FRAME_WIDTH_768 = 768;
    public static final int BASE_FRAME_HEIGHT_512 = 512;

    public static final int BASE_CIF_FRAME_WIDTH = 352;
    public static final int BASE_CIF_FRAME_HEIGHT = 288;

    public static final int BASE_QVGA_FRAME_WIDTH = 320;
    public static final int BASE_QVGA_FRAME_HEIGHT = 240;

    public static final int BASE_FRAME_RATE = 15;

    private static final Logger logger = LoggerFactory.getLogger(PreviewParameters.class);

    private Camera camera;

    public PreviewParameters(Camera camera) {
        this.camera = camera;
    }

    public int getFrameRate() {
        return getSupportedPreviewFpsRange();
    }

    /**
     * A QVGA or CIF entry wins at once and stops the scan; 768x512 is kept only if no QVGA or CIF
     * entry follows. E.g. [768x512, 352x288] gives 352x288, [768x512, 640x480] gives 768x512, and
     * an empty list gives a new 320x240.
     */
    public static VideoResolution getPreviewSize(List<VideoResolution> resultions) {
        VideoResolution sizeToUse = new VideoResolution(BASE_QVGA_FRAME_WIDTH, BASE_QVGA_FRAME_HEIGHT);
        for (VideoResolution resolution : resultions) {
            if ((resolution.width == BASE_QVGA_FRAME_WIDTH && resolution.height == BASE_QVGA_FRAME_HEIGHT)
                    || (resolution.width == BASE_CIF_FRAME_WIDTH && resolution.height == BASE_CIF_FRAME_HEIGHT)) {
                sizeToUse = resolution;
                break;
            }
            if (resolution.width == PreviewParameters.BASE_FRAME_WIDTH_768 && resolution.height == PreviewParameters.BASE_FRAME_HEIGHT_512) {
                sizeToUse = resolution;
            }
        }
        return sizeToUse;
    }

    /**
     * Only a CIF preview encodes at CIF; every other size, 768x512 included, encodes at QVGA.
     */
    public static VideoResolution getEncodedSize(VideoResolution previewSize) {
        VideoResolution encodedSize;
        if (previewSize.width == BASE_CIF_FRAME_WIDTH && previewSize.height == BASE_CIF_FRAME_HEIGHT) {
            encodedSize = new VideoResolution(BASE_CIF_FRAME_WIDTH, BASE_CIF_FRAME_HEIGHT);
        } else {
            // we use QVGA by default
            encodedSize = new VideoResolution(BASE_QVGA_FRAME_WIDTH, BASE_QVGA_FRAME_HEIGHT);
        }
        return encodedSize;
    }

    /**
     * Both bounds of each range are divided by 1000 before comparing. A range containing 15
     * returns 15 at once. Otherwise the last range lying wholly above or below 15 decides, e.g.
     * [20000,30000] then [7000,10000] yields 10. An empty list yields 15.
     */
    private int getSupportedPreviewFpsRange() {
        List<int[]> supportedPreviewFpsRange = camera.getSupportedPreviewFpsRange();

        int fpsToUse = BASE_FRAME_RATE;
        for (int[] range : supportedPreviewFpsRange) {
            Integer min = Integer.valueOf(range[0]);
            Integer max = Integer.valueOf(range[1]);
            min = min / 1000;
            max = max / 1000;
            if (min <= BASE_FRAME_RATE && max >= BASE_FRAME_RATE) {
                fpsToUse = BASE_FRAME_RATE;
                break;
            }
            if (min > BASE_FRAME_RATE) {
                fpsToUse = min;
                continue;
            }
            if (max < BASE_FRAME_RATE) {
                fpsToUse = max;
                continue;
            }
        }
        return fpsToUse;
    }
}
