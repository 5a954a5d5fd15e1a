/*
 * Applies RC4: the key schedule permutes a 256-entry box from the key bytes, then each data byte
 * is XORed with the next keystream byte, so the same call both encrypts and decrypts.
 */
package tv.velbedex.utils;

/**
 * A simple RC4 stream cipher implementation.
 */
public class Rc4 {

	/**
	 * Encryption is symmetric.
	 */
	public static byte[] crypt(byte[] key, byte[] data) {
		final int[] box = new int[256];
		for (int i = 0; i < 256; ++i) {
			box[i] = i;
		}
		int a = 0, b = 0;
		// key scheduling
		for (int i = 0; i < 256; ++i) {
			// An empty key makes i % key.length throw ArithmeticException; masking with 0xFF keeps
			// key bytes in 0..255.
			b = (b + box[i] + (key[i % key.length] & 0xFF)) % 256;
			final int temp = box[i];
			box[i] = box[b];
			box[b] = temp;
		}
			
		final byte[] result = new byte[data.length];
			
		// keystream generation
		a = b = 0;
		for (int i = 0; i < data.length; ++i) {
			a = (a + 1) % 256;
			b = (b + box[a]) % 256;
			final int temp = box[a];
			box[a] = box[b];
			box[b] = temp;
			final int k = box[(box[a] + box[b]) % 256];
			result[i] = (byte) (data[i] ^ k);
		}

		return result;
	}

	/**
	 * Decryption is symmetric.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) {
		return crypt(key, data);
	}

}
