/*
 * Checks the RC4 helpers against the published test vector. It also checks that
 * VelbedexRC4.rc4Encrypt gives the same bytes as Rc4.crypt, and that a secret encrypted with an
 * XOR-derived key and encoded in Base64 decodes back to the same text.
 */
package tv.velbedex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void rc4MatchesTheKnownVectorAndRoundTripsThroughBase64() {
        byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
        // the published RC4 test vector: key "Key", plaintext "Plaintext"
        assertArrayEquals(XorCodec.hexToBytes("BBF316E8D940AF0AD3"),
                Rc4.crypt(key, "Plaintext".getBytes(StandardCharsets.US_ASCII)));
        // Both RC4 entry points must give identical output for the same key and input.
        assertArrayEquals(Rc4.crypt(key, new byte[] {1, 2, 3}), VelbedexRC4.rc4Encrypt(key, new byte[] {1, 2, 3}));

        // the stored-secret scheme: xor-0xFF hex key, RC4, Base64
        byte[] xorKey = XorCodec.xorBytes(XorCodec.hexToBytes("b4a59687"), 0xFF);
        // Each key byte is XORed with 0xFF; for example, 0xb4 ^ 0xFF = 0x4b.
        assertArrayEquals(new byte[] {0x4b, 0x5a, 0x69, 0x78}, xorKey);
        // The accented letter takes two bytes in UTF-8, and '/', '+' and '=' are Base64's own
        // symbols. The 100 x's come from replacing the NULs of a new char array.
        String secret = "token:\u00e9/+=" + new String(new char[100]).replace('\0', 'x');
        String stored = Base64.encodeToString(Rc4.crypt(xorKey, secret.getBytes(StandardCharsets.UTF_8)), true);
        // RC4 is symmetric, so decrypting the Base64-decoded bytes with the same key restores the
        // UTF-8 text.
        assertEquals(secret, new String(Rc4.decrypt(xorKey, Base64.decode(stored)), StandardCharsets.UTF_8));
    }
}
