/*
 * Offers XOR transforms for strings and bytes, where applying the same secret twice restores the
 * input, plus a hex-to-byte decoder.
 */
package tv.velbedex.utils;

public class XorCodec {

	public static String xorString(String source, int secret) {
		final int length = source.length();
		final StringBuffer result = new StringBuffer(length);
		for (int i = 0; i < length; ++i) {
			final char character = source.charAt(i);
			// Only the low 16 bits of secret survive the char cast; for example 'A' (65) with
			// secret 1 gives 64, which is '@'.
			final int z = (int) character ^ secret;
			result.append((char) z);
		}
		return result.toString();
	}

	public static byte[] xorBytes(byte[] source, int secret) {
		final int length = source.length;
		final byte[] result = new byte[length];
		for (int i = 0; i < length; ++i) {
			final int z = ((int) source[i] ^ secret);
			result[i] = (byte) z;
		}
		return result;
	}

	/**
	 * Converts a hex encoded string to a byte array (every two hex characters represent one byte).
	 */
	public static byte[] hexToBytes(String hexString) {
		final int length = hexString.length();
		final byte[] result = new byte[length/2];
		
		for (int i = 0; i < length; i += 2) {
			// For "4f" this gives (4 << 4) + 15 = 79; an odd length makes charAt(i + 1) throw, and
			// a non-hex character yields digit -1.
			result[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
		}
		
		return result;
	}

}
