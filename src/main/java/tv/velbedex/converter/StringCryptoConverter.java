/*
 * Converter that encrypts strings forward and decrypts them backward. The text's bytes are
 * RC4-encrypted with a key built from a fixed hex string with each byte XORed with 255, and the
 * result is Base64-encoded; decryption runs these steps in reverse. Null or empty input gives null
 * in both directions.
 */
package tv.velbedex.converter;

import quince.Converter;
import quince.Strings;

import tv.velbedex.utils.Base64;
import tv.velbedex.utils.Rc4;
import tv.velbedex.utils.XorCodec;

public final class StringCryptoConverter extends Converter {
    
    @Override
    protected final Object doBackward(Object encryptedString) {
        return decrypt((String) encryptedString);
    }

    @Override
    protected final Object doForward(Object plainText) {
        return encrypt((String) plainText);
    }
    
    protected final String encrypt(final String plainText) {
        return encryptString(plainText);
    }

    protected final String decrypt(final String encryptedString) {
        return decryptString(encryptedString);
    }
    
    private final String encryptString(final String stringNeededToEncrypt)
    {
        // Stays null for null or empty input, which callers must handle.
        String encryptedString = null;

        if (!Strings.isNullOrEmpty(stringNeededToEncrypt))
        {
            // The key must be derived the same way here and in decryptString, with the same hex
            // string and XOR value, or round trips fail.
            byte[] keyBytes = XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4");

            // XOR the RC4 key bytes
            keyBytes = XorCodec.xorBytes(keyBytes, 255);

            // RC4
            byte[] rawEncData = Rc4.crypt(keyBytes, stringNeededToEncrypt.getBytes());

            // BASE64
            encryptedString = Base64.encodeToString(rawEncData, true);

        }
        
        return encryptedString;
    }
    
    private final String decryptString(final String stringNeededToDecrypt)
    {
        String decryptedString = null;

        if (!Strings.isNullOrEmpty(stringNeededToDecrypt))
        {
            // Base64 decoding comes first here, reversing the order used in encryptString.
            final byte[] decodedBytes = Base64.decode(stringNeededToDecrypt);

            byte[] keyBytes = XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4");

            // XOR the RC4 key bytes
            keyBytes = XorCodec.xorBytes(keyBytes, 255);

            // RC4 decrypt
            byte[] descriptionBytes = Rc4.decrypt(keyBytes, decodedBytes);
            decryptedString = new String(descriptionBytes);
        }
        return decryptedString;
    }

}
