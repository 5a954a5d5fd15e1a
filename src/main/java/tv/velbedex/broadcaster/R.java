package tv.velbedex.broadcaster;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class layout {
		/** Camera preview will be displayed by OpenGL view. */
		public static final int camerapreview_gl=0x7f030023;
		/** Camera preview will be displayed by native view. */
		public static final int camerapreview_native=0x7f030024;
	}
	public static final class id {
		public static final int camerapreview=0x7f0e00da;
	}
}
