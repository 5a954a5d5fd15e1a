/*
 * RC4 stream cipher: it permutes a 256-entry state with the key, then XORs each input byte with
 * the next keystream byte. XOR undoes itself, so decryption calls encryption.
 */
package tv.velbedex.utils;

public class VelbedexRC4 {

  public static byte[] rc4Encrypt(byte[] key, byte[] raw) {
    int[] s = new int[256];
    for (int i = 0; i < 256; ++i) {
      s[i] = i;
    }
    int j = 0;
    for (int i = 0; i < 256; ++i) {
      // An empty key makes this modulo throw ArithmeticException.
      j = (j + s[i] + (key[i % key.length] & 0xff)) % 256;
      int x = s[i];
      s[i] = s[j];
      s[j]=x;
    }

    int i = 0;
    j = 0;

    byte[] ct = new byte[raw.length];
    for (int y = 0; y < raw.length; ++y) {
      i = (i + 1) % 256;
      j = (s[i] + j) % 256;
      int x = s[i];
      s[i] = s[j];
      s[j] = x;
      ct[y] = (byte) (raw[y] ^ s[(s[i] + s[j]) % 256]);
    }
    return ct;
  }

  public static byte[] rc4Decrypt(byte[] key, byte[] ct) {
    return rc4Encrypt(key, ct);
  }

}
