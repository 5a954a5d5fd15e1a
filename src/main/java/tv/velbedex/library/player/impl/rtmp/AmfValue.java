/*
 * Type codes that AmfObject reads as the first byte of each value and switches on when writing.
 */
package tv.velbedex.library.player.impl.rtmp;

/**
 * Defines possible AMF object types.
 */
public class AmfValue {
	public static final byte DOUBLE=0;
	public static final byte BOOL=1;
	public static final byte STRING=2;
	public static final byte OBJECT=3;
	public static final byte MOVIECLIP=4;
	public static final byte NULL=5;
	public static final byte UNDEFINED=6;
	public static final byte REFERENCE=7;
	public static final byte MIXED_ARRAY=8;
	/**
	 * This is not a value type: it follows an empty key to close an object, and writeObject writes
	 * it after two zero bytes.
	 */
	public static final byte OBJECTEND=9;
	public static final byte ARRAY=0xa;
	public static final byte DATE=0xb;
	public static final byte LONGSTRING=0xc;
	public static final byte UNSUPPORTED=0xd;
	public static final byte RECORDSET=0xe;
	public static final byte XMLDOCUMENT=0xf;
	public static final byte TYPEDOBJECT=0x10;
};
