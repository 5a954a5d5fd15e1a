package tv.velbedex.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Incremental MD5 of chars (taken as UTF-8): init(), update(...) any number of times, md5final(),
 * then toHexString(). Not thread-safe; an instance is reused after init().
 */
public class MD5 {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final MessageDigest digest;
	private byte[] hash;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void init() {
		digest.reset();
		hash = null;
	}

	public void update(char[] chars, int length) {
		digest.update(new String(chars, 0, length).getBytes(UTF_8));
	}

	public void md5final() {
		hash = digest.digest();
	}

	/**
	 * The 32 lowercase hex digits of the hash that md5final() computed.
	 */
	public String toHexString() {
		final StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}
}
