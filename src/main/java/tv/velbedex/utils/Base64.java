/*
 * Converts between bytes and standard Base64 text (the 64-char alphabet with '=' padding),
 * optionally wrapping the encoded output into 76-char lines separated by CR LF. The char[], byte[]
 * and String encoders share the same loop that turns 3 bytes into 4 chars, followed by a padded
 * final group. Decoding comes in two families, each over char[], byte[] and String. decode skips
 * every non-alphabet char wherever it sits and returns null when the count of alphabet chars is
 * not a multiple of 4. decodeLenient trims only leading and trailing non-alphabet chars and
 * assumes CR LF pairs at fixed 76-char intervals.
 */
package tv.velbedex.utils;

import java.util.Arrays;

/**
 * Utility class for Base64 related conversions.
 */
public class Base64 {
    
    /**
     * Index i holds the char for the 6-bit value i, so encoding each output char is a plain array
     * lookup.
     */
    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Reverse lookup indexed by char code with 256 entries; -1 marks chars outside the alphabet,
     * so decoders can count or skip them with a single comparison.
     */
    private static final int[] DECODE_TABLE = new int[Byte.MAX_VALUE - Byte.MIN_VALUE + 1];
    static {
        Arrays.fill(DECODE_TABLE, -1);
        
        // Values are assigned in alphabet order, so after the loop DECODE_TABLE[ALPHABET[i]] == i
        // for every i from 0 to 63.
        int multiplier = 0;
        for (char c : ALPHABET) {
            DECODE_TABLE[(int)c] = multiplier++;
        }
        // '=' decodes as 0, so padding adds no bits to the last group; it shares that value with
        // 'A', which is why the trailing-pad scans test for the '=' char itself.
        DECODE_TABLE['='] = 0;
    }
    
    /**
     * Guards the table index: a Java char can reach 65535, and chars at or above 256 are reported
     * as -1 like any other non-alphabet char.
     */
    private static int decodeValue(final char c) {
        return c < DECODE_TABLE.length ? DECODE_TABLE[c] : -1;
    }
    
    /**
     * Translates the specified byte array into Base64 alphabet chars. If lineSeparators is set,
     * every 76 chars are followed by a CR LF pair. All iteration is done on the original byte array
     * and no copying for the sake of extracting chunk by chunk is necessary.
     * @param decoded specifies the byte array which needs to be translated to char base64 representation
     * @return the char base64 representation of the parameter
     */
    public static final char[] encodeChars(final byte[] decoded, final boolean lineSeparators) {
        final int length = decoded != null ? decoded.length : 0;
        if (length == 0 || decoded == null) {
            return new char[] {};
        }
        // blocksWithoutPadding is a byte count, the largest multiple of 3 not above length, and
        // those bytes become full groups without '='. paddingBlocks is the output char count, 4
        // per started 3-byte group; for example, 4 bytes give 4 * ((4 - 1) / 3 + 1) = 8 chars.
        final int blocksWithoutPadding = (length / 3) * 3;
        final int paddingBlocks = 4 * ((decoded.length - 1) / 3 + 1);
        // A CR LF pair follows every full 76-char line except the last: 57 bytes give 76 chars and
        // 2 * (75 / 76) = 0 break chars, while 58 bytes give 80 chars and 2 break chars.
        final int lineBreaksNeeded = (lineSeparators ? 2 * ((paddingBlocks - 1) / 76) : 0);
        final char[] result = new char[paddingBlocks + lineBreaksNeeded];
        // limit stops a CR LF from being written after the final line. With 114 bytes the result
        // holds 154 chars: the break after group 19 is written at dest 76, but after group 38 dest
        // is 154, which is not below 152.
        final int limit = result.length - 2;
        
        int source = 0;
        int charsInCurrentRow = 0;
        int dest = 0;
        while (source < blocksWithoutPadding) {
            // Masking with 0xff undoes sign extension, so each byte adds exactly 8 bits to the
            // 24-bit chunk. The bytes 77, 97, 110 form 0x4D616E, which splits into 19, 22, 5 and
            // 46 and is written as "TWFu".
            final int srcA = (decoded[source++] & 0xff) << 16;
            final int srcB = (decoded[source++] & 0xff) << 8;
            final int srcC = (decoded[source++] & 0xff);
            int newChunk = (srcA | srcB | srcC);
            
            result[dest++] = ALPHABET[(newChunk >>> 18)&0x3f];
            result[dest++] = ALPHABET[(newChunk >>> 12)&0x3f];
            result[dest++] = ALPHABET[(newChunk >>> 06)&0x3f];
            result[dest++] = ALPHABET[(newChunk      )&0x3f];
            if (lineSeparators) {
                // charsInCurrentRow counts 4-char groups, so 19 of them make one 76-char line.
                charsInCurrentRow++;
                if (charsInCurrentRow == 19 && dest < limit) {
                    charsInCurrentRow = 0;
                    result[dest++] = '\r';
                    result[dest++] = '\n';
                }
            }
        }
        
        // The 1 or 2 leftover bytes go into the last 4 output slots, which the limit check keeps
        // free of a trailing CR LF.
        int remainder = decoded.length - blocksWithoutPadding;
        if (remainder > 0) {
            // Leftover bytes sit 6 bits lower than in a full chunk, so the three meaningful chars
            // come from bits 12-17, 6-11 and 0-5, and the fourth slot becomes '='. For the single
            // byte 77 this gives 77 >> 2 = 19 and (77 & 3) << 4 = 16, which is "TQ==".
            final int srcA = (decoded[blocksWithoutPadding] & 0xff) << 10;
            final int srcB = (remainder == 2 ? (decoded[decoded.length - 1] & 0xff) << 2 : 0);
            int newChunk = srcA | srcB;
            // No mask is needed here because newChunk has at most 18 bits, so >> 12 is at most 63.
            result[result.length - 4] = ALPHABET[newChunk >> 12];
            result[result.length - 3] = ALPHABET[(newChunk >>> 6) & 0x3f];
            // With one leftover byte only 12 bits carry data, so the third char is '=' as well.
            result[result.length - 2] = (remainder == 2 ? ALPHABET[newChunk & 0x3f] : '=');
            result[result.length - 1] = '=';
        }
        return result;
    }
    
    /**
     * Decodes base64 chars to the original bytes. Chars outside the alphabet are skipped;
     * the number of remaining chars (including the padding) must be a multiple of 4.
     * @param converted the chars to translate
     * @return the decoded original bytes, an empty array for null or empty input, or null if the parameter is malformed
     */
    public final static byte[] decode(final char[] converted) {
        final int length = converted != null ? converted.length : 0;
        if (length == 0 || converted == null) {
            return new byte[] {};
        }
        
        // Non-alphabet chars anywhere, such as spaces or line breaks, are counted so that the
        // output size can be taken from the alphabet chars alone; for example, "TQ==\r\n" has 6
        // chars, 2 of them invalid.
        int invalidChars = 0;
        for (int i = 0; i < length; i++) {
            if (decodeValue(converted[i]) < 0) {
                invalidChars++;
            }
        }
        
        // Only complete 4-char groups can be decoded; any other count of alphabet chars gives null
        // instead of an array.
        if ( ((length - invalidChars) % 4) != 0) {
            return null;
        }
        
        int pad = 0;
        // Walks back over trailing chars whose table value is 0 or -1 and counts only actual '='
        // chars; the scan stops at the first char with a positive value and never inspects index
        // 0.
        for (int i = length; i > 1 && decodeValue(converted[--i]) <= 0;) {
            if (converted[i] == '=') {
                pad++;
            }
        }
        // Each counted char carries 6 bits, and the whole bytes, minus one per '=', give the
        // output size: "TQ==" has (4 * 6 >> 3) - 2 = 1 byte.
        final int chunks = ((length - invalidChars) * 6 >> 3) - pad;
        final byte result[] = new byte[chunks];
        
        int currentChar = 0;
        int previousChar;
        int byteIndex = 0;
        int currentChunk;
        while (byteIndex < chunks) {
            currentChunk = 0;
            // Fills the 4 six-bit slots of a 24-bit chunk from the next alphabet chars; an invalid
            // char decrements i, so the same slot is tried again with the following char.
            for (int i = 0; i < 4; i++) {
                previousChar = decodeValue(converted[currentChar++]);
                if (previousChar >= 0) {
                    currentChunk |= previousChar << (18 - i * 6);
                }
                else {
                    i--;
                }
            }
            // Bytes are written high byte first, and the checks against chunks drop the bytes that
            // only '=' contributed. For "TQ==" the chunk is 19 << 18 | 16 << 12, and the single
            // byte kept is 77.
            result[byteIndex++] = (byte)  (currentChunk         >> 16);
            if (byteIndex < chunks) {
                result[byteIndex++] = (byte)  (currentChunk >> 8);
                if (byteIndex < chunks) {
                    result[byteIndex++] = (byte)  currentChunk;
                }
            }
        }
        return result;
    }
    
    /**
     * Decodes base64 chars to the original bytes. Leading and trailing chars outside the
     * alphabet are skipped. Line separated base64 is expected to have a CR LF pair after
     * every 76 chars (19x4); the correctness of the CR LF sequence is NOT checked.
     * @param converted the chars to translate
     * @return the decoded original bytes
     */
    public final static byte[] decodeLenient(final char[] converted) {
        final int length = converted.length;
        
        if (length == 0) {
            return new byte[] {};
        }
        
        // begin and end move inward past non-alphabet chars at each edge; chars between them are
        // never filtered.
        int begin = 0;
        int end = length - 1;
        while (begin < end && decodeValue(converted[begin]) < 0) {
            begin++;
        }
        
        while (end > 0 && decodeValue(converted[end]) < 0) {
            end--;
        }
        
        // Padding is read only from the last one or two alphabet chars before any trailing
        // non-alphabet chars.
        int pad = 0;
        if (converted[end] == '=') {
            if (converted[end - 1] == '=') {
                pad = 2;
            }
            else {
                pad = 1;
            }
        }
        
        final int nonWhitespaceLength = end - begin + 1;
        // Line breaks are assumed only when the char 76 places after begin is CR. Each 78-char line then
        // holds 2 break chars, e.g. 154 chars give 154 / 78 * 2 = 2.
        final int lineBreaksNeeded = (nonWhitespaceLength > 76 ? 2 * (converted[begin + 76] == '\r' ? nonWhitespaceLength / 78 : 0) : 0);
        
        // The output size comes from the chars left after removing the assumed break chars:
        // "TWFuTQ==" with pad 2 gives (8 * 6 >> 3) - 2 = 4 bytes.
        final byte result[] = new byte[((nonWhitespaceLength - lineBreaksNeeded) * 6 >> 3) - pad];
        
        int currentChar = begin;
        int previousChar;
        int byteIndex = 0;
        int currentChunk;
        
        final int resultLength = result.length;
        // limit counts the bytes that come from full unpadded groups; the remaining 1 or 2 bytes
        // come from the padded last group.
        final int limit = resultLength/3*3;
        int charsInCurrentRow = 0;
        
        while (byteIndex < limit) {
            // DECODE_TABLE is indexed directly with no -1 check, so every char read here is
            // expected to be an alphabet char.
            currentChunk =  (DECODE_TABLE[(int)converted[currentChar++]] << 18)
                          | (DECODE_TABLE[(int)converted[currentChar++]] << 12)
                          | (DECODE_TABLE[(int)converted[currentChar++]] << 06)
                          | (DECODE_TABLE[(int)converted[currentChar++]]);
            result[byteIndex++] = (byte)  (currentChunk >> 16);
            result[byteIndex++] = (byte)  (currentChunk >> 8);
            result[byteIndex++] = (byte)  currentChunk;
            
            // After 19 chunks, which is 76 chars, the CR LF pair is stepped over.
            if (lineBreaksNeeded > 0) {
                charsInCurrentRow++;
                if (charsInCurrentRow == 19) {
                    charsInCurrentRow = 0;
                    currentChar += 2;
                }
            }
        }
        
        if (byteIndex < resultLength) {
            int chunkLength = 0;
            currentChunk = 0;
            // The tail reads the 2 or 3 chars up to end - pad and packs them from the top of the
            // chunk, as in a full group.
            while (currentChar <= end - pad) {
                previousChar = DECODE_TABLE[(int)converted[currentChar++]];
                currentChunk |= previousChar << (18 - chunkLength * 6);
                chunkLength++;
            }
            // Writes the remaining 1 or 2 bytes taken from bits 16 and then 8; a "TQ" tail yields
            // the single byte 77.
            for (int sh = 16; byteIndex < resultLength; sh -= 8) {
                result[byteIndex++] = (byte)  (currentChunk           >> sh);
            }
        }
        return result;
    }
    
    /**
     * Same as encodeChars, but returns the Base64 chars as bytes.
     */
    public static final byte[] encodeBytes(final byte[] decoded, final boolean lineSeparators) {
        final int length = decoded != null ? decoded.length : 0;
        if (length == 0 || decoded == null) {
            return new byte[] {};
        }
        final int blocksWithoutPadding = (length / 3) * 3;
        final int paddingBlocks = 4 * ((decoded.length - 1) / 3 + 1);
        final int lineBreaksNeeded = (lineSeparators ? 2 * ((paddingBlocks - 1) / 76) : 0);
        // The alphabet chars, CR, LF and '=' are all ASCII, so narrowing them to byte keeps their
        // values.
        final byte[] result = new byte[paddingBlocks + lineBreaksNeeded];
        final int limit = result.length - 2;
        
        int source = 0;
        int charsInCurrentRow = 0;
        int dest = 0;
        while (source < blocksWithoutPadding) {
            final int srcA = (decoded[source++] & 0xff) << 16;
            final int srcB = (decoded[source++] & 0xff) << 8;
            final int srcC = (decoded[source++] & 0xff);
            int newChunk = (srcA | srcB | srcC);
            
            result[dest++] = (byte)ALPHABET[(newChunk >>> 18)&0x3f];
            result[dest++] = (byte)ALPHABET[(newChunk >>> 12)&0x3f];
            result[dest++] = (byte)ALPHABET[(newChunk >>> 06)&0x3f];
            result[dest++] = (byte)ALPHABET[(newChunk      )&0x3f];
            if (lineSeparators) {
                charsInCurrentRow++;
                if (charsInCurrentRow == 19 && dest < limit) {
                    charsInCurrentRow = 0;
                    result[dest++] = '\r';
                    result[dest++] = '\n';
                }
            }
        }
        
        int remainder = decoded.length - blocksWithoutPadding;
        if (remainder > 0) {
            final int srcA = (decoded[blocksWithoutPadding] & 0xff) << 10;
            final int srcB = (remainder == 2 ? (decoded[decoded.length - 1] & 0xff) << 2 : 0);
            int newChunk = srcA | srcB;
            result[result.length - 4] = (byte)ALPHABET[newChunk >> 12];
            result[result.length - 3] = (byte)ALPHABET[(newChunk >>> 6) & 0x3f];
            result[result.length - 2] = (remainder == 2 ? (byte)ALPHABET[newChunk & 0x3f] : (byte) '=');
            result[result.length - 1] = (byte) '=';
        }
        return result;
    }
    
    /**
     * Same as decode(char[]) for base64 bytes; the parameter must not be null.
     */
    public final static byte[] decode(final byte[] converted) {
        // An empty array needs no early return: nothing is counted, 0 % 4 passes, chunks is 0, and
        // an empty array comes back.
        final int length = converted.length;
        
        int invalidChars = 0;
        for (int i = 0; i < length; i++) {
            // & 0xff turns signed bytes into indexes from 0 to 255, so a byte above 127 maps to -1
            // instead of a negative index.
            if (DECODE_TABLE[converted[i] & 0xff] < 0) {
                invalidChars++;
            }
        }
        
        if ( ((length - invalidChars) % 4) != 0) {
            return null;
        }
        
        int pad = 0;
        for (int i = length; i > 1 && DECODE_TABLE[converted[--i] & 0xff] <= 0;) {
            if (converted[i] == '=') {
                pad++;
            }
        }
        final int chunks = ((length - invalidChars) * 6 >> 3) - pad;
        final byte result[] = new byte[chunks];
        
        int currentChar = 0;
        int previousChar;
        int byteIndex = 0;
        int currentChunk;
        while (byteIndex < chunks) {
            currentChunk = 0;
            for (int i = 0; i < 4; i++) {
                previousChar = DECODE_TABLE[converted[currentChar++] & 0xff];
                if (previousChar >= 0) {
                    currentChunk |= previousChar << (18 - i * 6);
                }
                else {
                    i--;
                }
            }
            result[byteIndex++] = (byte)  (currentChunk         >> 16);
            if (byteIndex < chunks) {
                result[byteIndex++] = (byte)  (currentChunk >> 8);
                if (byteIndex < chunks) {
                    result[byteIndex++] = (byte)  currentChunk;
                }
            }
        }
        return result;
    }
    
    /**
     * Same as decodeLenient(char[]) for base64 bytes.
     */
    public final static byte[] decodeLenient(final byte[] encoded) {
        final int length = encoded.length;
        
        if (length == 0) {
            return new byte[] {};
        }
        
        int begin = 0;
        int end = length - 1;
        while (begin < end && DECODE_TABLE[encoded[begin] & 0xff] < 0) {
            begin++;
        }
        
        while (end > 0 && DECODE_TABLE[encoded[end] & 0xff] < 0) {
            end--;
        }
        
        int pad = 0;
        if (encoded[end] == '=') {
            if (encoded[end - 1] == '=') {
                pad = 2;
            }
            else {
                pad = 1;
            }
        }
        
        final int nonWhitespaceLength = end - begin + 1;
        final int lineBreaksNeeded = (nonWhitespaceLength > 76 ? 2 * (encoded[begin + 76] == '\r' ? nonWhitespaceLength / 78 : 0) : 0);
        
        final byte result[] = new byte[((nonWhitespaceLength - lineBreaksNeeded) * 6 >> 3) - pad];
        
        int currentChar = begin;
        int previousChar;
        int byteIndex = 0;
        int currentChunk;
        
        final int resultLength = result.length;
        final int limit = resultLength/3*3;
        int charsInCurrentRow = 0;
        
        while (byteIndex < limit) {
            // As in the char[] form, the bytes between begin and end are expected to be alphabet
            // chars or the assumed CR LF pairs.
            currentChunk =  (DECODE_TABLE[(int)encoded[currentChar++]] << 18)
                          | (DECODE_TABLE[(int)encoded[currentChar++]] << 12)
                          | (DECODE_TABLE[(int)encoded[currentChar++]] << 06)
                          | (DECODE_TABLE[(int)encoded[currentChar++]]);
            result[byteIndex++] = (byte)  (currentChunk >> 16);
            result[byteIndex++] = (byte)  (currentChunk >> 8);
            result[byteIndex++] = (byte)  currentChunk;
            
            if (lineBreaksNeeded > 0) {
                charsInCurrentRow++;
                if (charsInCurrentRow == 19) {
                    charsInCurrentRow = 0;
                    currentChar += 2;
                }
            }
        }
        
        if (byteIndex < resultLength) {
            int chunkLength = 0;
            currentChunk = 0;
            while (currentChar <= end - pad) {
                previousChar = DECODE_TABLE[(int)encoded[currentChar++]];
                currentChunk |= previousChar << (18 - chunkLength * 6);
                chunkLength++;
            }
            for (int sh = 16; byteIndex < resultLength; sh -= 8) {
                result[byteIndex++] = (byte)  (currentChunk           >> sh);
            }
        }
        return result;
    }
    
    public final static String encodeToString(final byte[] decoded, final boolean lineSeparators) {
        // Null or empty input yields an empty string, because encodeChars returns an empty array
        // for both.
        return new String(encodeChars(decoded, lineSeparators));
    }
    
    /**
     * Same as decode(char[]) for a base64 string.
     */
    public final static byte[] decode(final String string) {
        final int length = string != null ? string.length() : 0;
        if (length == 0 || string == null) {
            return new byte[] {};
        }
        
        int invalidChars = 0;
        for (int i = 0; i < length; i++) {
            // Goes through decodeValue, so chars at or above 256 count as invalid, just as in the
            // char[] form.
            if (decodeValue(string.charAt(i)) < 0) {
                invalidChars++;
            }
        }
        
        if ( ((length - invalidChars) % 4) != 0) {
            return null;
        }
        
        int pad = 0;
        for (int i = length; i > 1 && decodeValue(string.charAt(--i)) <= 0;) {
            if (string.charAt(i) == '=') {
                pad++;
            }
        }
        final int chunks = ((length - invalidChars) * 6 >> 3) - pad;
        final byte result[] = new byte[chunks];
        
        int currentChar = 0;
        int previousChar;
        int byteIndex = 0;
        int currentChunk;
        while (byteIndex < chunks) {
            currentChunk = 0;
            for (int i = 0; i < 4; i++) {
                previousChar = decodeValue(string.charAt(currentChar++));
                if (previousChar >= 0) {
                    currentChunk |= previousChar << (18 - i * 6);
                }
                else {
                    i--;
                }
            }
            result[byteIndex++] = (byte)  (currentChunk         >> 16);
            if (byteIndex < chunks) {
                result[byteIndex++] = (byte)  (currentChunk >> 8);
                if (byteIndex < chunks) {
                    result[byteIndex++] = (byte)  currentChunk;
                }
            }
        }
        return result;
    }
    
    
    /**
     * Same as decodeLenient(char[]) for a base64 string.
     */
    public final static byte[] decodeLenient(final String encoded) {
        final int length = encoded.length();
        
        if (length == 0) {
            return new byte[] {};
        }
        
        int begin = 0;
        int end = length - 1;
        while (begin < end && decodeValue(encoded.charAt(begin)) < 0) {
            begin++;
        }
        
        while (end > 0 && decodeValue(encoded.charAt(end)) < 0) {
            end--;
        }
        
        int pad = 0;
        if (encoded.charAt(end) == '=') {
            if (encoded.charAt(end - 1) == '=') {
                pad = 2;
            }
            else {
                pad = 1;
            }
        }
        
        final int nonWhitespaceLength = end - begin + 1;
        // charAt(begin + 76) is read only when more than 76 chars remain, which keeps the index at
        // or below end.
        final int lineBreaksNeeded = (nonWhitespaceLength > 76 ? 2 * (encoded.charAt(begin + 76) == '\r' ? nonWhitespaceLength / 78 : 0) : 0);
        
        final byte result[] = new byte[((nonWhitespaceLength - lineBreaksNeeded) * 6 >> 3) - pad];
        
        int currentChar = begin;
        int previousChar;
        int byteIndex = 0;
        int currentChunk;
        
        final int resultLength = result.length;
        final int limit = resultLength/3*3;
        int charsInCurrentRow = 0;
        
        while (byteIndex < limit) {
            currentChunk =  (DECODE_TABLE[(int)encoded.charAt(currentChar++)] << 18)
                          | (DECODE_TABLE[(int)encoded.charAt(currentChar++)] << 12)
                          | (DECODE_TABLE[(int)encoded.charAt(currentChar++)] << 06)
                          | (DECODE_TABLE[(int)encoded.charAt(currentChar++)]);
            result[byteIndex++] = (byte)  (currentChunk >> 16);
            result[byteIndex++] = (byte)  (currentChunk >> 8);
            result[byteIndex++] = (byte)  currentChunk;
            
            if (lineBreaksNeeded > 0) {
                charsInCurrentRow++;
                if (charsInCurrentRow == 19) {
                    charsInCurrentRow = 0;
                    currentChar += 2;
                }
            }
        }
        
        if (byteIndex < resultLength) {
            int chunkLength = 0;
            currentChunk = 0;
            while (currentChar <= end - pad) {
                previousChar = DECODE_TABLE[(int)encoded.charAt(currentChar++)];
                currentChunk |= previousChar << (18 - chunkLength * 6);
                chunkLength++;
            }
            for (int sh = 16; byteIndex < resultLength; sh -= 8) {
                result[byteIndex++] = (byte)  (currentChunk           >> sh);
            }
        }
        return result;
    }
}
