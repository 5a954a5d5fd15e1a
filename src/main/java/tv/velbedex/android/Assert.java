package tv.velbedex.android;

/**
 * Checks of conditions that must hold. A failed check throws AssertionError.
 */
public final class Assert {

	private Assert() { }

	public static void assertTrue(boolean condition) {
		assertTrue(null, condition);
	}

	public static void assertTrue(String message, boolean condition) {
		if (!condition) {
			throw message == null ? new AssertionError() : new AssertionError(message);
		}
	}

	public static void assertFalse(boolean condition) {
		assertTrue(null, !condition);
	}

	public static void assertNotNull(Object object) {
		assertTrue(null, object != null);
	}
}
