/*
 * Converts strings to and from an encoded form: forward encrypts the string's bytes with RC4 under
 * a fixed key and Base64-encodes the result, and backward decodes and decrypts with the same key.
 * Empty input gives null in both directions, so an empty string does not survive a round trip.
 */
package tv.velbedex.converters;

import com.google.common.base.Converter;
import com.google.common.base.Strings;

import tv.velbedex.utils.Base64;
import tv.velbedex.utils.VelbedexRC4;
import tv.velbedex.utils.XorCodec;

/**
 * Obfuscates string but not meant to be cryptograhically secure.
 */
public final class CryptoConverter extends Converter<String, String> {

    @Override
    protected String doForward(String toEncrypt) {
        return cipher(toEncrypt);
    }

    @Override
    protected String doBackward(String toDecrypt) {
        return decipher(toDecrypt);
    }

    
    private final String cipher(String input) {
        String s;
        if (!Strings.isNullOrEmpty(input)) {
            // The key bytes are the hex constant with each byte XORed with 0xFF; decipher derives
            // the identical key, and the two must stay in step or decoding yields garbage.
            byte[] buff = XorCodec.xorBytes(XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4"),0xFF);
            s = Base64.encodeToString(VelbedexRC4.rc4Encrypt(buff, input.getBytes()), true);
        } else {
            s = null;
        }
        return s;
    }
    
    private final String decipher(String input) {
        String s;
        if (!Strings.isNullOrEmpty(input)) {
            byte[] inputBytes = Base64.decode(input);
            byte[] resultBytes = VelbedexRC4.rc4Decrypt(XorCodec.xorBytes(XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4"),0xFF), inputBytes);
            // Both ends use the platform default charset, through getBytes here and new String
            // here, so they must run with the same one.
            s = new String(resultBytes);
        } else {
            s = null;
        }
        
        return s;
    }
    
    
}
