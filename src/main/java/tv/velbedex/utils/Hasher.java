package tv.velbedex.utils;

/**
 * Hashes strings into file names: the MD5 hex digest, the same as Util.md5. reset(), update(...),
 * finish(), then getHash().
 */
public class Hasher {

	private final MD5 md5 = new MD5();

	public static String hash(String input) {
		return Util.md5(input);
	}

	public void reset() {
		md5.init();
	}

	public void update(char[] chars, int length) {
		md5.update(chars, length);
	}

	public void finish() {
		md5.md5final();
	}

	public String getHash() {
		return md5.toHexString();
	}
}
