/*
 * Reads big-endian integers and length-prefixed strings from a byte array in sequence, with every
 * read advancing the shared offset cursor, so fields must be read in the order they were written.
 */
package tv.velbedex.library.player.impl.rtmp.util;

public class RawData {
    public byte[] data;
    public int offset = 0;
	
    public RawData(byte[] data) {
        this.data = data;
    }

    public byte get() {
    	return data[offset++];
    }

    public int getByteAsInt() {
    	// Masking with 0xFF turns a signed byte such as -1 into 255, so the result always lies
    	// between 0 and 255.
    	return (((int) data[offset++]) & 0xFF);
    }
    
    public int getInt16() {
    	return (getByteAsInt() << 8) + getByteAsInt();
    }
    
    public int getInt32() {
        return (getByteAsInt() << 24) + (getByteAsInt() << 16) + (getByteAsInt() << 8) + getByteAsInt();
    }
    
    public String getString() {
        // Returns null with offset unmoved if fewer than two bytes remain; if the length prefix
        // runs past the end, null is returned but the two prefix bytes stay consumed.
        String result = null;
        if (data.length - offset >= 2) {
            int length = getInt16();
            if (offset + length <= data.length) {
                result = new String(data, offset, length);
                offset += length;
            }
        }
        return result;
    }
    
    /**
     * The new trailing bytes are zero, and offset is left where it was.
     */
    public void increaseLength(int increaseBy) {
        int originalSize = data.length;
        byte[] expanded = new byte[originalSize+increaseBy];
        System.arraycopy(data, 0, expanded, 0, originalSize);
        
        data = expanded;
    }
}
