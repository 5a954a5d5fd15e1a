package tv.velbedex.library.player.impl.rtmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.rtmp.util.RawData;

/**
 * One AMF0 value. Containers keep their members, each with its key, in chainValue; scalars use the
 * value fields according to type.
 */
public class AmfObject implements Serializable {
	
	private static final Logger logger = LoggerFactory.getLogger(AmfObject.class);
	
	public byte type;
	public String key = null;
	
	public boolean boolValue;
	public double doubleValue;
	/** only used in AmfObject() classes. */
	private String stringValue;

	public ArrayList <AmfObject> chainValue = null;

	/**
	 * Ctor
	 */
	public AmfObject() {
		// The list is created here so the chain* builders can add members right away.
		chainValue = new ArrayList <AmfObject> ();
	}

	/* INTERPRETER */

	/** Reads AMF packet to the object.
	 * @param rawData AMF packet.
	 * @param referenceChain object references, call by reference.
	 * @throws AmfException something went wrong. 
	 */
	public void readPacket(RawData rawData, ArrayList<AmfObject> referenceChain) throws AmfException {
		if (!ensureLength(rawData, 1)) {
			throw new AmfException("Unexpected end of data");
		}
		type = rawData.get();
		// Registered before its children are read, so reference indexes follow the order in which
		// container type bytes appear. A parent always gets a lower index than anything nested in
		// it. Only these four types take an index.
		if (type == AmfValue.ARRAY || type == AmfValue.MIXED_ARRAY || type == AmfValue.OBJECT || type == AmfValue.TYPEDOBJECT)
			// It's a reference!
			referenceChain.add(this);
		switch (type) {
		default:
			throw new AmfException("Unknown type of Amf object:" + type);
		case AmfValue.DOUBLE:
			readdouble(rawData);
			break;
		case AmfValue.BOOL:
			readbool(rawData);
			break;
		case AmfValue.STRING:
			readstring(rawData);
			break;
		case AmfValue.MIXED_ARRAY:
			readmixedarray(rawData, referenceChain);
			break;
		case AmfValue.OBJECT:
			readobject(rawData, referenceChain);
			break;
		case AmfValue.NULL:
			break;
		case AmfValue.UNDEFINED:
			break;
		case AmfValue.REFERENCE:
			readreference(rawData, referenceChain);
			break;
		case AmfValue.ARRAY:
			readarray(rawData, referenceChain);
			break;
		case AmfValue.DATE:
			readdate(rawData);
			break;
		case AmfValue.LONGSTRING:
			readlongstring(rawData);
			break;
		case AmfValue.UNSUPPORTED:
			break;
		case AmfValue.XMLDOCUMENT:
			readlongstring(rawData);
			break;
		case AmfValue.TYPEDOBJECT:
			readtypedobject(rawData, referenceChain);
			break;
		}
		return;
	}

	/** Reads date from AMF packet. Result is saved in doubleValue.
	 * @param rawData AMF packet.
	 * @throws AmfException something went wrong. 
	 */
	public void readdate(RawData rawData) throws AmfException {
		readdouble(rawData);
		// The two bytes after a date are skipped only when present; a packet ending right after
		// the double is accepted.
		if (ensureLength(rawData, 2)) {
			// skip the two bytes following the date value
			rawData.offset += 2;
		}
	}

	/** Reads double from AMF packet. Result is saved in doubleValue.
	 * @param rawData AMF packet.
	 * @throws AmfException something went wrong. 
	 */
	public void readdouble(RawData rawData) throws AmfException {
		if (!ensureLength(rawData, 8)) {
			throw new AmfException("Unexpected end of data");
		}
		long rawValue = 0;
		for (int i = 56; i >= 0; i -= 8) {
			// Big-endian: the first byte lands in bits 63..56. The & 255 stops sign extension,
			// e.g. bytes 3F F0 00 00 00 00 00 00 give 1.0.
			rawValue |= ((long) (rawData.get() & 255)) << i;
		}
		this.doubleValue = Double.longBitsToDouble(rawValue);
	}

	/** Reads bool from AMF packet. Result is saved in boolValue.
	 * @param rawData AMF packet.
	 * @throws AmfException something went wrong. 
	 */
	public void readbool(RawData rawData) throws AmfException {
		if (!ensureLength(rawData, 1)) {
			throw new AmfException("Unexpected end of data");
		}
		// Any non-zero byte reads as true.
		this.boolValue = (rawData.get() == 0) ? false : true;
	}

	/** Reads string from AMF packet. Result is saved in stringValue.
	 * @param rawData AMF packet.
	 * @throws AmfException something went wrong. 
	 */
	public void readstring(RawData rawData) throws AmfException {
		if (!ensureLength(rawData, 2)) {
			throw new AmfException("Unexpected end of data");
		}
		stringValue = getString(rawData);
	}

	/** Reads longstring from AMF packet. Result is saved in stringValue.
	 * @param rawData AMF packet.
	 * @throws AmfException something went wrong. 
	 */
	public void readlongstring(RawData rawData) throws AmfException {
		if (!ensureLength(rawData, 4)) {
			throw new AmfException("Unexpected end of data");
		}
		stringValue = getLongString(rawData);
	}

	/** Reads string from AMF packet.
	 * @param rawData AMF packet.
	 * @return the extracted string.
	 * @throws AmfException something went wrong. 
	 */
	static public String getString(RawData rawData) throws AmfException {
		if (!ensureLength(rawData, 2)) {
			throw new AmfException("Unexpected end of data");
		}
		int strLen = rawData.getInt16();
		if (!ensureLength(rawData, strLen)) {
			throw new AmfException("Unexpected end of data");
		}
		String s = new String(rawData.data, rawData.offset, strLen);
		rawData.offset = rawData.offset + strLen;
		return s;
	}

	/** Reads longstring from AMF packet.
	 * @param rawData AMF packet.
	 * @return the extracted longstring.
	 * @throws AmfException something went wrong. 
	 */
	static public String getLongString(RawData rawData) throws AmfException {
		if (!ensureLength(rawData, 4)) {
			throw new AmfException("Unexpected end of data");
		}
		int strLen = rawData.getInt32();
		if (!ensureLength(rawData, strLen)) {
			throw new AmfException("Unexpected end of data");
		}
		String s = new String(rawData.data, rawData.offset, strLen);
		rawData.offset = rawData.offset + strLen;
		return s;
	}

	/** Reads untyped object from AMF packet. Result is saved in chainValue.
	 * @param rawData AMF packet.
	 * @param referenceChain object references, call by reference.
	 * @throws AmfException something went wrong. 
	 */
	public void readobject(RawData rawData, ArrayList<AmfObject> referenceChain) throws AmfException {
		// The list is replaced rather than appended to, so reading into a reused object does not
		// keep old members.
		chainValue = new ArrayList <AmfObject> ();
		do {
			// Each pass reads at least two bytes, and getString throws once data runs out. A
			// missing end marker therefore ends in AmfException, not an endless loop.
			key = getString(rawData);
			// An empty key ends the object only when the OBJECTEND byte follows it. An empty key
			// followed by anything else is read as an ordinary member.
			if (key.length() == 0 && ensureLength(rawData, 1) && rawData.data[rawData.offset] == AmfValue.OBJECTEND) {
				// End of Object
				rawData.offset++;
				break;
			}
			AmfObject obj = new AmfObject();
			obj.readPacket(rawData, referenceChain);
			// The key is set after readPacket because a nested object's readobject overwrites its
			// own key with each member key, ending with the empty key of the end marker.
			obj.key = key;
			chainValue.add(obj);
		} while (true);
	}

	/** Reads typed object from AMF packet. Result is saved in stringValue and chainValue.
	 * @param rawData AMF packet.
	 * @param referenceChain object references, call by reference.
	 * @throws AmfException something went wrong. 
	 */
	public void readtypedobject(RawData rawData, ArrayList<AmfObject> referenceChain) throws AmfException {
		// The class name is kept in stringValue before the members are read like a plain object.
		stringValue = getString(rawData);
		readobject(rawData, referenceChain);
	}

	/** Reads array from AMF packet. Result is saved in chainValue.
	 * @param rawData AMF packet.
	 * @param referenceChain object references, call by reference.
	 * @throws AmfException something went wrong. 
	 */
	public void readarray(RawData rawData, ArrayList<AmfObject> referenceChain) throws AmfException {
		if (!ensureLength(rawData, 4)) {
			throw new AmfException("Unexpected end of data");
		}
		int arraySize = rawData.getInt32();
		chainValue = new ArrayList <AmfObject> ();
		int count = 0;
		// A zero or negative size reads no elements.
		while (count < arraySize) {
			AmfObject newObj = new AmfObject();
			newObj.readPacket(rawData, referenceChain);
			chainValue.add(newObj);
			count++;
		}
	}

	/** Reads mixedarray from AMF packet. Result is saved in chainValue.
	 * @param rawData AMF packet.
	 * @param referenceChain object references, call by reference.
	 * @throws AmfException something went wrong. 
	 */
	public void readmixedarray(RawData rawData, ArrayList<AmfObject> referenceChain) throws AmfException {
		if (!ensureLength(rawData, 4)) {
			throw new AmfException("Unexpected end of data");
		}
		// The four-byte member count is skipped. Members are read up to the end marker, as for an
		// object.
		rawData.offset += 4;
		readobject(rawData, referenceChain);
	}

	/** Reads reference from AMF packet. Result is saved in this object.
	 * @param rawData AMF packet.
	 * @param referenceChain object references, call by reference.
	 * @throws AmfException something went wrong. 
	 */
	public void readreference(RawData rawData, ArrayList<AmfObject> referenceChain) throws AmfException {
		if (!ensureLength(rawData, 2)) {
			throw new AmfException("Unexpected end of data");
		}
		int ref = rawData.getInt16();
		// Only containers already registered can be referenced; a forward or out-of-range index
		// throws.
		if (ref < 0 || ref >= referenceChain.size()) {
			throw new AmfException("Invalid AMF reference: " + ref);
		}
		AmfObject obj = referenceChain.get(ref);

		chainDump(logger, obj, 2);
		
		this.type = obj.type;
		this.key = obj.key;
		// The same list instance is shared, not copied, so changes made through either object show
		// in both.
		this.chainValue = obj.chainValue;
	}

	/** Chain related functions, can be used base on MixedArray, Object,
	  * TypedObject, Array. If fail, try dump. */
	/* EXTRACTOR */

	/** Reads a chain element by the element key. The object will be returned.
	 * @param objName The element key.
	 */
	public AmfObject chainExtract(String objName) {
		// The first member with a matching key wins, and members without a key are skipped.
		for (AmfObject var : chainValue) {
			if (var.key != null)
				if (var.key.equals(objName))
					return var;
		}
		return null;
	}

	/** Reads a chain element by index. The object will be returned.
	 * @param idx The index of the element in the chain.
	 */
	public AmfObject chainExtract(int idx) {
		if (chainValue == null || idx >= chainValue.size()) {
			logger.error("AmfObject::chainExtract(int): invalid object({}) or idx({}) passed", this.toString(), idx);
			return null;
		}
		return chainValue.get(idx);
	}

	/** Reads a chain element from the object by the element key. The string value of the object will be returned.
	 * @param objName The key of the string object to read.
	 */
	public String chainExtractString(String objName) {
		AmfObject obj = chainExtract(objName);
		if (obj == null)
			return null;
		else
			return obj.stringValue();
	}

	/**
	 * @param objName The key of the bool object to read.
	 */
	public boolean chainExtractBoolean(String objName) {
		AmfObject obj = chainExtract(objName);
		if (obj != null)
			return obj.boolValue;
		else
			return false;
	}

	public Boolean chainExtractBooleanObj(String objName) {
		AmfObject obj = chainExtract(objName);
		if (obj != null)
			return new Boolean(obj.boolValue);
		else
			return null;
	}

	/**
	 * @param objName The key of the double object to read.
	 * @param def The default return value.
	 */
	public double chainExtractDouble(String objName, double def) {
		AmfObject obj = chainExtract(objName);
		if (obj != null)
			return obj.doubleValue;
		else
			return def;
	}

	/**
	 * @param objName The key of the double number to read.
	 */
	public double chainExtractDouble(String objName) {
		return chainExtractDouble(objName, 0.0);
	}

	/**
	 * @param objName The key of the int number to read.
	 * @param def The default return value.
	 */
	public int chainExtractInt(String objName, int def) {
		AmfObject obj = chainExtract(objName);
		if (obj != null)
			return obj.intValue();
		else
			return def;
	}

	public Integer chainExtractInteger(String objName) {
		AmfObject obj = chainExtract(objName);
		if (obj != null)
			return new Integer(obj.intValue());
		else
			return null;
	}

	/**
	 * @param objName The key of the int number to read.
	 */
	public int chainExtractInt(String objName) {
		return chainExtractInt(objName, 0);
	}

	/* CONSTRUCTOR */
	public AmfObject chainString(String objName, String stringValue) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.STRING;
		obj.key = objName;
		obj.stringValue = stringValue;
		this.chainValue.add(obj);
		return this;
	}

	public AmfObject chainDouble(String objName, double doubleValue) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.DOUBLE;
		obj.key = objName;
		obj.doubleValue = doubleValue;
		this.chainValue.add(obj);
		return this;
	}

	public AmfObject chainNull(String objName) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.NULL;
		obj.key = objName;
		this.chainValue.add(obj);
		return this;
	}

	public AmfObject chainBool(String objName, boolean boolValue) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.BOOL;
		obj.key = objName;
		obj.boolValue = boolValue;
		this.chainValue.add(obj);
		return this;
	}

	public AmfObject chainObject(String objName, AmfObject objValue) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.OBJECT;
		obj.key = objName;
		// The child shares objValue's list, so members added to objValue later also appear here.
		obj.chainValue = objValue.chainValue;
		this.chainValue.add(obj);
		return this;
	}

	public AmfObject chainArray(String objName, AmfObject objValue) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.ARRAY;
		obj.key = objName;
		obj.chainValue = objValue.chainValue;
		this.chainValue.add(obj);
		return this;
	}

	public AmfObject chainStringArray(String objName, List<String> arrayValues) {
		return chainStringArray(objName, arrayValues.toArray(new String[arrayValues.size()]));
	}
	
	public AmfObject chainStringArray(String objName, String[] arrayValues) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.ARRAY;
		obj.key = objName;
		for (int i = 0; i < arrayValues.length; ++i) {
			obj.chainString(null, arrayValues[i]);
		}
		this.chainValue.add(obj);
		return this;
	}
	
	public AmfObject chainMixedArray(String objName, AmfObject ma) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.MIXED_ARRAY;
		obj.key = objName;
		obj.chainValue = ma.chainValue;
		this.chainValue.add(obj);
		return this;
	}

	public AmfObject chainDate(String objName, double doubleValue) {
		AmfObject obj = new AmfObject();
		obj.type = AmfValue.DATE;
		obj.key = objName;
		obj.doubleValue = doubleValue;
		this.chainValue.add(obj);
		return this;
	}

	/* WRITE PACKET */

	/** Packs a concrete object into the AMF packet.
	 * Supported types are double, bool, string, object, array, mixedarray
	 * and null.
	 * @param rawData AMF packet.
	 * @throws AmfException something went wrong.
	 */
	public void writePacket(RawData rawData) throws AmfException {
		rawData.increaseLength(1);
		// The type byte precedes every value.
		rawData.data[rawData.offset++] = type;
		switch (type) {
		default:
			throw new AmfException("Unknown element in AMF packet. Type = " + type);
		case AmfValue.DOUBLE:
			writeDouble(rawData);
			break;
		case AmfValue.BOOL:
			writeBool(rawData);
			break;
		case AmfValue.STRING:
			writeString(rawData);
			break;
		case AmfValue.OBJECT:
			writeObject(rawData);
			break;
		case AmfValue.NULL:
			// this has no data, so we do nth
			break;
		case AmfValue.MIXED_ARRAY:
			writeMixedArray(rawData);
			break;
		case AmfValue.ARRAY:
			writeArray(rawData);
			break;
		}
		return;
	}

	/** Writes AMF double to packet.
	 * @param rawData AMF packet.
	 */
	private void writeDouble(RawData rawData) {
		rawData.increaseLength(8);
		long rawValue = Double.doubleToLongBits(this.doubleValue);

		// big endian in java, yea, so 0 bit goes to 7, 1 to 6 etc..
		// rawValue >> n*8 : goes to lower bytes
		
		int bit = 0;
		int llen = 8; // 8*8=64 bits
		while (bit < llen) {
			// The least significant byte goes to offset+7, e.g. 1.0 (bits 0x3FF0000000000000) is
			// written as 3F F0 00 00 00 00 00 00.
			rawData.data[rawData.offset + llen - 1 - bit] = (byte) (rawValue >> (bit << 3));
			bit++;
		}
		rawData.offset = rawData.offset + 8;
		return;
	}

	/** Writes AMF bool to packet.
	 * @param rawData AMF packet.
	 */
	private void writeBool(RawData rawData) {
		rawData.increaseLength(1);
		if (this.boolValue)
			rawData.data[rawData.offset] = 1;
		else
			rawData.data[rawData.offset] = 0;
		rawData.offset++;
	}

	/** Writes AMF string to packet.
	 * @param rawData AMF packet.
	 */
	private void writeString(RawData rawData) {
		byte[] rawStr;
		if (stringValue != null) {
			// The length counts encoded bytes, not characters. Encoding and decoding both use the
			// platform default charset.
			rawStr = stringValue.getBytes();
		} else {
			rawStr = new byte[0];
		}
		rawData.increaseLength(rawStr.length + 2);
		// The length is two big-endian bytes, e.g. 300 bytes becomes 0x01 0x2C.
		rawData.data[rawData.offset] = (byte) ((rawStr.length >> 8));
		rawData.data[rawData.offset + 1] = (byte) (rawStr.length);
		rawData.offset += 2;
		if (stringValue != null && rawStr.length > 0) {
			System.arraycopy(rawStr, 0, rawData.data, rawData.offset, rawStr.length);
		}
		rawData.offset += rawStr.length;
	}

	/** Writes key of the AMF object to packet.
	 * @param rawData AMF packet.
	 */
	public void writeKey(RawData rawData) {
		byte[] rawStr = key.getBytes();
		rawData.increaseLength(rawStr.length + 2);
		rawData.data[rawData.offset] = (byte) ((rawStr.length >> 8));
		rawData.data[rawData.offset + 1] = (byte) (rawStr.length);
		rawData.offset += 2;
		if (key != null && rawStr.length > 0) {
			System.arraycopy(rawStr, 0, rawData.data, rawData.offset, rawStr.length);
		}
		rawData.offset += rawStr.length;
	}
	
	/** Writes AMF object to packet.
	 * @param rawData AMF packet.
	 */
	private void writeObject(RawData rawData) throws AmfException {
		for (AmfObject obj : chainValue) {
			obj.writeKey(rawData);
			obj.writePacket(rawData);
		}
		// objectend
		rawData.increaseLength(3);
		// The terminator is an empty key (two zero bytes) followed by OBJECTEND, which is exactly
		// what readobject checks for.
		rawData.data[rawData.offset++] = 0;
		rawData.data[rawData.offset++] = 0;
		rawData.data[rawData.offset++] = AmfValue.OBJECTEND;
	}

	/** Writes AMF mixedarray to packet.
	 * @param rawData AMF packet.
	 */
	private void writeMixedArray(RawData rawData) throws AmfException {
		// Mixed Array:
		rawData.increaseLength(4);
		int len = this.chainValue.size();
		// The count is four big-endian bytes, e.g. 258 members becomes 00 00 01 02.
		rawData.data[rawData.offset + 3] = (byte) (len);
		len = len >> 8;
		rawData.data[rawData.offset + 2] = (byte) (len);
		len = len >> 8;
		rawData.data[rawData.offset + 1] = (byte) (len);
		len = len >> 8;
		rawData.data[rawData.offset] = (byte) (len);
		rawData.offset += 4;

		// After the count, a mixed array has the same body as an object: keyed members and an end
		// marker.
		writeObject(rawData);
	}

	/** Writes AMF array to packet.
	 * @param rawData AMF packet.
	 */
	private void writeArray(RawData rawData) throws AmfException {
		// Array:
		rawData.increaseLength(4);
		int len = this.chainValue.size();
		rawData.data[rawData.offset + 3] = (byte) (len);
		len = len >> 8;
		rawData.data[rawData.offset + 2] = (byte) (len);
		len = len >> 8;
		rawData.data[rawData.offset + 1] = (byte) (len);
		len = len >> 8;
		rawData.data[rawData.offset] = (byte) (len);
		rawData.offset += 4;
		
		// we put all value into the packet.
		for (AmfObject obj : chainValue) {
			// Array elements are written without keys, so their key values are never used here.
			obj.writePacket(rawData);
		}
	}

	/**
	 * @return 0 if equal, otherwise non-zero.
	 */
	public int chainStrcmp(int idx, String strToCompare) {
		// An index past the end gives 1, e.g. with 2 members index 2 returns 1.
		if ((0+chainValue.size() - 1) < idx) {
			return 1;
		}
		AmfObject obj = chainValue.get(idx);
		if (obj.type == AmfValue.STRING) {
			// Returns compareTo's result, 0 when equal. A non-string member always gives 1.
			return obj.stringValue.compareTo(strToCompare);
		}
		return 1;
	}

	/* OTHER */
	@Override
	public String toString() {
		return toString(0);
	}
	public String toString(int depth) {
		String tmp = "";
		StringBuilder out = new StringBuilder();
		// Depth 0 marks the top call: it adds a header and starts indentation at two spaces.
		if (depth == 0) {
			out.append("AMF dump:\n");
			depth = 2;
		}
		// Pads a single space to depth characters, e.g. depth 4 gives four spaces.
		String space = String.format("%" + depth + "s", " ");
		// The depth cap stops recursion on a chain that contains itself. A reference back to an
		// enclosing container shares that container's list, which produces such a cycle.
		if (chainValue == null || depth > 100)
			return "";

		for (AmfObject obj : chainValue) {
			if (obj.key == null)
				tmp = "";
			else
				tmp = obj.key;

			switch (obj.type) {
				case AmfValue.DOUBLE: out.append(String.format("%sdouble (%s): %f", space, tmp, obj.doubleValue) + "\n"); break;
				case AmfValue.BOOL: out.append(String.format("%sbool (%s): %b", space, tmp, obj.boolValue) + "\n"); break;
				case AmfValue.STRING: out.append(String.format("%sstring (%s): %s", space, tmp, obj.stringValue) + "\n"); break;
				case AmfValue.MOVIECLIP: out.append(String.format("%smovieclip (%s)", space, tmp) + "\n"); break;
				case AmfValue.NULL: out.append(String.format("%snull (%s)", space, tmp) + "\n"); break;
				case AmfValue.UNDEFINED: out.append(String.format("%sundefined (%s)", space, tmp) + "\n"); break;
				case AmfValue.UNSUPPORTED: out.append(String.format("%sunsupported (%s)", space, tmp) + "\n"); break;
				case AmfValue.RECORDSET: out.append(String.format("%srecordset (%s)", space, tmp) + "\n"); break;
				case AmfValue.DATE: out.append(String.format("%sdate (%s): %f", space, tmp, obj.doubleValue) + "\n"); break;
				case AmfValue.LONGSTRING: out.append(String.format("%slongstring (%s): %s", space, tmp, obj.stringValue) + "\n"); break;
				case AmfValue.XMLDOCUMENT: out.append(String.format("%sxmldocument (%s): %s", space, tmp, obj.stringValue) + "\n"); break;

				
				case AmfValue.OBJECT:
					out.append(String.format("%sobject[%d] (%s)", space, obj.chainValue.size(), tmp) + "\n");
					out.append(obj.toString(depth+2));
					break;
				case AmfValue.MIXED_ARRAY:
					out.append(String.format("%smixed[%d] (%s)", space, obj.chainValue.size(), tmp) + "\n");
					out.append(obj.toString(depth+2));
					break;
				case AmfValue.ARRAY:
					out.append(String.format("%sarray[%d] (%s)", space, obj.chainValue.size(), tmp) + "\n");
					out.append(obj.toString(depth+2));
					break;
				case AmfValue.TYPEDOBJECT:
					out.append(String.format("%stypedobject[%d] (%s - %s)", space, obj.chainValue.size(), tmp, obj.stringValue) + "\n");
					out.append(obj.toString(depth+2));
					break;
				default:
					out.append(String.format("%sunknown (%s): %d", space, tmp, obj.type) + "\n");
					break;
			}
		}

		return out.toString();
	}

	static public void chainDump(Logger l, AmfObject obj) {
		chainDump(l, obj, 0);
	}
	
	static public void chainDump(Logger l, AmfObject obj, int depth) {
		if (obj != null)
			obj.toString(depth).split("\n");
	}

	/** Get the integer value of an object. If the type is string, it will try to parse,
	  * if it's a number, it will just convert.
	  * @param def The default return value
	  */
	public int intValue(int def) {
		if (type == AmfValue.STRING) {
			if (stringValue == null || stringValue.length() == 0) {
				return def;
			} else {
				// A non-numeric string throws NumberFormatException to the caller.
				return Integer.parseInt(stringValue);
			}
		} else if (type == AmfValue.DOUBLE) {
			// The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
			return (int) doubleValue;
		} else {
			return def;
		}
	}

	public int intValue() {
		return intValue(0);
	}

	public long longValue() {
		if (type == AmfValue.STRING) {
			// Unlike intValue, an empty string reaches parseLong and throws.
			if (stringValue == null)
				return 0;
			else
				return Long.parseLong(stringValue);
		} else if (type == AmfValue.DOUBLE) {
			return (long) doubleValue;
		} else {
			return 0;
		}
	}

	public void removeChildByName(String name) {
		AmfObject o = null;
		// Only the first member with this name is removed. Members are expected to carry non-null
		// keys.
		for (AmfObject it : chainValue) {
			if(it.key.equals(name)) {
				o = it;
				break;
			}
		}
		
		if(o != null) {
			chainValue.remove(o);
		}
	}
	
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String stringValue() {
		if (type == AmfValue.STRING) {
			// An empty string is reported as null, like a missing one.
			if (stringValue == null || stringValue.length() <= 0) {
				return null;
			} else {
				return stringValue;
			}
		} else if (type == AmfValue.DOUBLE) {
			// A double is rendered as its truncated integer, e.g. 3.7 gives "3".
			return String.valueOf((int) doubleValue);
		} else {
			return null;
		}
	}

	public boolean boolValue() {
		switch (type) {
		case AmfValue.BOOL:
			return boolValue;
		default:
			logger.error("Error: AmfObject::boolValue: returns with false");
			return false;
		}
	}

	public double doubleValue() {
		switch (type) {
		case AmfValue.DOUBLE:
			return doubleValue;
		default:
			logger.error("Error: AmfObject::doubleValue: returns with false");
			return 0.0;
		}
	}

	private static boolean ensureLength(RawData rawData, int length) {
		// Written as a subtraction so that offset + length cannot overflow int. Negative lengths
		// and offsets are rejected, so a corrupt length field raises AmfException.
		return length >= 0 && rawData.offset >= 0 && length <= rawData.data.length - rawData.offset;
	}
	
	public String asString() {
		switch (type) {
			case AmfValue.BOOL: return String.format("%b", boolValue);
			// Rounds to a whole number, e.g. 2.5 gives "3".
			case AmfValue.DOUBLE: return String.format("%.0f", doubleValue);
			// The value is taken as milliseconds and truncated, e.g. 1.5
			// gives 1 ms.
			case AmfValue.DATE: return new Date(((Double) doubleValue).longValue()).toString();
			case AmfValue.STRING:
			case AmfValue.LONGSTRING:
			case AmfValue.XMLDOCUMENT: return stringValue;
			default: return null;
		}
	}
	
	public static AmfObject from(Map<String, Object> map) {
		final AmfObject ret = new AmfObject();
		ret.type = AmfValue.OBJECT;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			final String key = entry.getKey();
			final Object item = entry.getValue();
			// Every Number becomes an AMF double, so integer types come back from asMap as Double.
			if (item instanceof Boolean) ret.chainBool(key, (Boolean) item);
			else if (item instanceof Number) ret.chainDouble(key, ((Number) item).doubleValue());
			else if (item instanceof String) ret.chainString(key, (String) item);
			else throw new UnsupportedOperationException("Not yet implemented for type: " + item.getClass());
		}
		return ret;
	}
	
	public Map<String, Object> asMap() {
		final Map<String, Object> ret = new HashMap<String, Object>();
		for (final AmfObject amfItem : chainValue) {
			final String key = amfItem.key;
			switch (amfItem.type) {
			// With duplicate keys, the later member overwrites the earlier one in the map.
			case AmfValue.BOOL: ret.put(key, amfItem.boolValue); break;
			case AmfValue.DOUBLE: ret.put(key, amfItem.doubleValue); break;
			case AmfValue.STRING: ret.put(key, amfItem.stringValue); break;
			default: throw new UnsupportedOperationException("Not yet implemented for AmfValue: " + amfItem.type);
			}
		}
		return ret;
	}
}
