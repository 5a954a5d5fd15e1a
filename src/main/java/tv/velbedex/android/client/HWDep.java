/*
 * Static detector of hardware-dependent features. initialize must run once with a Context before
 * getUserInterface, isPhone, getCameraTypes or isCameraUsable, because those read the static
 * fields it fills; before that they see null or false. HD broadcast support compares the current
 * Build manufacturer and model against two fixed device lists, trying the OpenGL path first and
 * the new-API list as a fallback. The camera type methods turn the detected cameras into the enum
 * names used by the camera helper.
 */
package tv.velbedex.android.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.utils.ClassDumper;
import tv.velbedex.velbedex.configurations.PureVelbedexAppConfig;
import tv.velbedex.velbedex.helper.VelbedexCamera;

import velbedex.bc.camera.CameraType;

/** HardwareDependent features detector. */
public final class HWDep
{
	private static final Logger logger = LoggerFactory.getLogger(HWDep.class);

	public enum UserInterface
	{
		Phone,
		Tablet
	}

	/**
	 * These three fields are written only by initialize.
	 */
	private static UserInterface userInterface;
	private static boolean frontCameraAvailable;
	private static boolean defaultCameraAvailable;

	/**
	 * Dumps the Build fields once at class load when logger.isInfoEnabled() returns true.
	 */
	static
	{
		if (logger.isInfoEnabled())
		{
			logDeviceInfo();
		}
	}

	/**
	 * Matched through Device.equals, that is manufacturer and model ignoring case; descriptions
	 * are not compared. XT1080 and SCH-I535 appear in both lists.
	 */
	private static final List<Device> newApiDevices = unmodifiableListOf(
		new Device("HTC One", "htc", "HTC6500LVW"),
		new Device("HTC Droid DNA", "HTC", "HTC6435LVW"),
                new Device("LG Optimus F6", "LGE", "LG-D500"),
                new Device("LG Optimus F6", "LGE", "LG-D505"),
                new Device("Nexus 4", "LGE", "Nexus 4"),
		new Device("Motorola Droid Razr M", "motorola", "XT907"),
		new Device("Motorola Droid Razr HD", "motorola", "XT925"),
		new Device("Motorola Droid Ultra", "motorola", "XT1080"),
		new Device("Samsung Galaxy S4", "samsung", "GT-I9505"),
		new Device("Samsung Galaxy S4 Mini", "samsung", "SCH-I435"),
		new Device("Samsung Galaxy S3", "samsung", "SCH-I535"),
		new Device("Samsung Galaxy S4", "samsung", "SCH-I545"),
		new Device("Samsung Galaxy S3 Mini", "samsung", "SM-G730V"),
		new Device("Sony Xperia L", "Sony", "C2105"),
		new Device("Sony Xperia S", "Sony Ericsson", "LT26i")
	);


	private static final List<Device> openGlDevices = unmodifiableListOf(
		new Device("HTC One Max", "HTC", "HTC6600LVW"),
		new Device("LG G2", "LGE", "VS980 4G"),
		new Device("Motorola Droid Ultra", "motorola", "XT1080"),

		new Device("Samsung Galaxy S3", "samsung", "SCH-I535"),
		new Device("Samsung Galaxy S5", "samsung", "SCH-I605"),
		new Device("Samsung Note 2", "samsung", "SM-G900V"),
		new Device("Samsung Note 3", "samsung", "SM-N900V"),
		new Device("Samsung Note 4", "samsung", "SM-N910F"),
                new Device("Samsung Galaxy S6 Edge", "samsung", "SM-G925F"),
                new Device("LG Leon", "LGE", "LG-H340n"),
                new Device("Motorola Moto X", "motorola", "XT1060")
	);

        /**
         * Arrays.asList wraps the varargs array and the unmodifiable wrapper rejects changes, so
         * both lists stay fixed.
         */
        @SafeVarargs
        private static <T> List<T> unmodifiableListOf(T... t)
        {
            return Collections.unmodifiableList(Arrays.asList(t));
        }

	private static Device currentDevice()
	{
		// Built fresh on each call; only manufacturer and model matter for the list lookups.
		return new Device("Current device", Build.MANUFACTURER, Build.MODEL);
	}

	public static void initialize(Context context)
	{
		userInterface = isTablet(context) ? UserInterface.Tablet : UserInterface.Phone;
		frontCameraAvailable = checkFrontCamera(context);
		defaultCameraAvailable = checkDefaultCamera(context);
		logger.info("Selected UI: {}", userInterface);
	}

	private static boolean checkFrontCamera(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	private static boolean checkDefaultCamera(Context context)
	{
		boolean hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// A device whose only camera is front-facing has no default camera. With two cameras, or
		// one camera and no front feature, FEATURE_CAMERA alone decides.
		boolean frontCameraOnly = Camera.getNumberOfCameras() == 1 && checkFrontCamera(context);
		return hasCamera && !frontCameraOnly;
	}

	private static boolean isTablet(Context context)
	{
		// Masks the size bits out of screenLayout; LARGE and XLARGE compare at or above LARGE and
		// count as tablet, while SMALL and NORMAL do not.
		return (context.getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static UserInterface getUserInterface()
	{
		return userInterface;
	}

	public static List<CameraType> getCameraTypes()
	{
		// Builds a new list on each call, ordered default then front. It is empty if initialize
		// found neither camera or has not run.
		List<CameraType> cameraTypes = new ArrayList<>();
		if (defaultCameraAvailable)
		{
			cameraTypes.add(CameraType.DEFAULT);
		}
		if (frontCameraAvailable)
		{
			cameraTypes.add(CameraType.FRONT_FACING);
		}
		return cameraTypes;
	}

	/**
	 * The camera types this device has, as the recorder calibration and the camera helper name
	 * them: the same ones as getCameraTypes, in the same order.
	 */
	public static List<VelbedexCamera.CameraType> cameraTypesToCheck()
	{
		List<VelbedexCamera.CameraType> cameraTypes = new ArrayList<>();
		for (CameraType cameraType : getCameraTypes())
		{
			// Relies on both enums sharing constant names; valueOf throws IllegalArgumentException
			// for a name the helper enum lacks.
			cameraTypes.add(VelbedexCamera.CameraType.valueOf(cameraType.name()));
		}
		return cameraTypes;
	}

	/**
	 * The MediaRecorder video modes (MediaRecorderUtils.VIDEO_* ids) the HQ broadcast calibration
	 * tries on a camera, smallest first.
	 */
	public static List<Integer> hqBroadcasterVideoModes(VelbedexCamera.CameraType cameraType)
	{
		// The camera type argument does not change the result; every camera gets the same fixed
		// list.
		return hqBroadcasterVideoModes;
	}

	private static final List<Integer> hqBroadcasterVideoModes = unmodifiableListOf(
		MediaRecorderUtils.VIDEO_320x240,
		MediaRecorderUtils.VIDEO_640x480,
		MediaRecorderUtils.VIDEO_720x480
	);

	public static boolean isPhone()
	{
		return getUserInterface() == UserInterface.Phone;
	}

	// From Android M on only the reported camera features are checked;
	// earlier versions also need the CAMERA permission.
	public static boolean isCameraUsable(Context context)
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || hasCameraPermission(context)) && (defaultCameraAvailable || frontCameraAvailable);
	}

	/** Verizon-only features need a Verizon build; this build's configuration is the pure one. */
	public static boolean isVerizonDeviceAndBuild()
	{
		return new PureVelbedexAppConfig().isVerizonSpecific();
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	private static boolean hasCameraPermission(Context context)
	{
		boolean ret = context.getPackageManager().checkPermission(
			Manifest.permission.CAMERA, context.getPackageName()
		) == PackageManager.PERMISSION_GRANTED;

		return ret;
	}

	public enum HdBroadcastStatus
	{
		/**
		 * The two OpenGL values come from detectOpenGlStatus, NewApiDeviceWhiteListed from
		 * detectNewApiStatus.
		 */
		Disabled, NewApiDeviceWhiteListed, OpenGLDeviceWhiteListed, OpenGLMarshmallowWhiteListed
	}

	public static boolean isNewApiHdSupported()
	{
		return HdBroadcastStatus.NewApiDeviceWhiteListed.equals(detectNewApiStatus());
	}

	public static boolean isOpenGlHdSupported()
	{
		return EnumSet.of(HdBroadcastStatus.OpenGLDeviceWhiteListed, HdBroadcastStatus.OpenGLMarshmallowWhiteListed)
			.contains(detectOpenGlStatus());
	}

	public static HdBroadcastStatus getHdBroadcastStatus()
	{
		// OpenGL takes precedence. A device in both lists, such as SCH-I535 on JELLY_BEAN_MR2 or
		// later, reports OpenGLDeviceWhiteListed.
		HdBroadcastStatus status = detectOpenGlStatus();
		if (status.equals(HdBroadcastStatus.Disabled))
		{
			status = detectNewApiStatus();
		}
		return status;
	}

	private static HdBroadcastStatus detectOpenGlStatus()
	{
		// Below JELLY_BEAN_MR2 the result is always Disabled. From there a listed device is
		// whitelisted on any version, and an unlisted one only from M on.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? HdBroadcastStatus.Disabled :
			(openGlDevices.contains(currentDevice()) ? HdBroadcastStatus.OpenGLDeviceWhiteListed :
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? HdBroadcastStatus.OpenGLMarshmallowWhiteListed : HdBroadcastStatus.Disabled));
	}

	private static HdBroadcastStatus detectNewApiStatus()
	{
		// Ignores the SDK version entirely.
		return newApiDevices.contains(currentDevice()) ? HdBroadcastStatus.NewApiDeviceWhiteListed : HdBroadcastStatus.Disabled;
	}

	private static void logDeviceInfo()
	{
		ClassDumper.dump(logger, Build.class, null);
	}
}
