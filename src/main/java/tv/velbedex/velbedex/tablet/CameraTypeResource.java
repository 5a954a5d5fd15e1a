/*
 * Pairs each CameraType with a display string resource by matching constant names and positions,
 * and fails class initialisation if the two enums differ in order or count. Those checks are what
 * allow get to index this enum directly by a CameraType ordinal.
 */
package tv.velbedex.velbedex.tablet;

import android.content.Context;

import tv.velbedex.velbedex.R;

import velbedex.bc.camera.CameraType;

public enum CameraTypeResource {

    DEFAULT(R.string.tbl_settings_main_camera),
    FRONT_FACING(R.string.tbl_settings_front_facing_camera);

    static {
        if (values().length != CameraType.values().length) {
            throw new IllegalStateException("CameraType and CameraTypeResource is out of sync!");
        }
    }

    public static CameraTypeResource get(CameraType cameraType) {
        return CameraTypeResource.values()[cameraType.ordinal()];
    }

    private final int stringResId;

    CameraTypeResource(int stringResId) {
        // Throws IllegalArgumentException, which aborts class initialisation, when CameraType has
        // no constant with this name.
        CameraType correspondingCameraType = CameraType.valueOf(this.name());

        if (this.ordinal() != correspondingCameraType.ordinal()) {
            throw new IllegalStateException("CameraType and CameraTypeResource is out of sync!");
        }

        this.stringResId = stringResId;
    }

    public final String getString(Context context) {
        return context.getString(stringResId);
    }

}
