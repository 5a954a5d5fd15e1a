/*
 * Holds one AMF envelope made of an optional function name, a header object and a body object, and
 * converts between it and a byte buffer. Parsing reads a skipped 2-byte version, then a counted
 * list of named headers, then a counted list of body entries. Each entry is decoded by
 * AmfObject.readPacket and chained into one AmfObject. Writing emits zero headers and one body
 * entry whose 4-byte length is filled in after the body is written. Both directions advance
 * raw.offset in place.
 */
package tv.velbedex.library.player.impl.rtmp;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.rtmp.util.RawData;

public class AmfMessage {
  private static final Logger logger = LoggerFactory.getLogger(AmfMessage.class);

  public final String funcname;
  public final AmfObject header;
  public final AmfObject body;

  public AmfMessage(String funcname, AmfObject body) {
    this(funcname, null, body);
  }

  public AmfMessage(AmfObject header, AmfObject body) {
    this(null, header, body);
  }

  public AmfMessage(String funcname, AmfObject header, AmfObject body) {
    this.funcname = funcname;
    this.header = header;
    this.body = body;
  }

  /**
   * The returned message has no function name, because body entries are keyed by their response
   * URI instead.
   */
  public static AmfMessage parse(RawData raw) throws AmfException {
    if (raw == null) {
      throw new AmfException("RawData object is null!");
    }

    // These four bytes cover the version and the header count, so parseHeader reads its count
    // without a check of its own.
    if (!ensureLength(raw, 4)) {
      throw new AmfException("Unexpected end of data");
    }

    // Skip first 2 bytes
    raw.offset += 2;
    // One list is shared by every readPacket call in this parse, for the header and the body
    // alike.
    ArrayList<AmfObject> amfobjects = new ArrayList<AmfObject>();

    AmfObject header = parseHeader(raw, amfobjects);
    AmfObject body = parseBody(raw, amfobjects);

    return new AmfMessage(header, body);
  }

  private static AmfObject parseHeader(RawData raw, ArrayList<AmfObject> amfobjects) throws AmfException {
    // The count is big-endian 16-bit, so the bytes 0x00 0x02 give 2, and a count of zero yields a
    // null header rather than an empty one.
    int headerslen = (raw.data[raw.offset] << 8) | (raw.data[raw.offset + 1] & 0xFF);
    raw.offset += 2;

    return headerslen > 0 ? parseHeader(raw, headerslen, amfobjects) : null;
  }

  private static AmfObject parseHeader(RawData raw, int headerslen, ArrayList<AmfObject> amfobjects) throws AmfException {
    AmfObject header = new AmfObject();
    //header

    for (int idx = 0; idx < headerslen; ++idx) {
      AmfObject obj = new AmfObject();
      String _name = raw.getString();

      // raw.offset+1(skip one byte), boolean typed byte (0 or 1)
      // raw.offset+5(skip 4 length)
      if (!ensureLength(raw, 5)) {
        throw new AmfException("Unexpected end of data");
      }
      // The declared 4-byte length is not used; readPacket alone decides how many bytes the value
      // takes.
      raw.offset += 5;

      obj.readPacket(raw, amfobjects);
      header.chainObject(_name, obj);
    }
    return header;
  }

  private static AmfObject parseBody(RawData raw, ArrayList<AmfObject> amfobjects) throws AmfException {
    if (!ensureLength(raw, 2)) {
      throw new AmfException("Unexpected end of data");
    }
    int bodylen = (raw.data[raw.offset] << 8) | (raw.data[raw.offset + 1] & 0xFF);
    raw.offset += 2;

    return bodylen > 0 ? parseBody(raw, bodylen, amfobjects) : null;
  }

  private static AmfObject parseBody(RawData raw, int bodylen, ArrayList<AmfObject> amfobjects) throws AmfException {
    AmfObject body = new AmfObject();

    for (int idx = 0; idx < bodylen; ++idx) {
      AmfObject obj = new AmfObject();
      /* targetURI */
      raw.getString();

      /* Result URI */
      String resultUri = raw.getString();

      if (!ensureLength(raw, 4)) {
        throw new AmfException("Unexpected end of data");
      }

      raw.offset += 4;
      obj.readPacket(raw, amfobjects);
      // The target URI read above is thrown away, and each entry is stored under its response URI.
      body.chainObject(resultUri, obj);
    }
    return body;
  }

  /**
   * Returns a new buffer when raw is null; the header field is never written, and funcname must be
   * non-null because writestring calls getBytes on it.
   */
  public RawData writeMessage(RawData raw) throws AmfException {
    if (raw == null) {
      raw = new RawData(new byte[0]);
    }

    int numberOfHeaders = 0;

    raw.increaseLength(10);
    // Two zero version bytes come first, then the header count, which is always zero here.
    raw.data[raw.offset++] = 0;
    raw.data[raw.offset++] = 0;
    raw.data[raw.offset++] = (byte) ((numberOfHeaders >> 8) & 0xFF);
    raw.data[raw.offset++] = (byte) (numberOfHeaders & 0xFF);

    int numberOfBodyItems = 1;

    raw.data[raw.offset++] = (byte) ((numberOfBodyItems >> 8) & 0xFF);
    raw.data[raw.offset++] = (byte) (numberOfBodyItems & 0xFF);

    // The target URI is the function name and the response URI is fixed at "/1".
    raw = writestring(raw, funcname);
    raw = writestring(raw, "/1");

    /* Size: */
    int sizeoffs = raw.offset;
    // Reserves four bytes for the body length, which is filled in once writePacket has advanced
    // the offset.
    raw.offset += 4;

    body.writePacket(raw);

    // The count starts after the length field, so it excludes those 4 bytes: a 10-byte body is
    // written as 10.
    int sz = raw.offset - sizeoffs - 4;
    // Big-endian backfill from the lowest byte up: a size of 300 becomes 00 00 01 2C starting at
    // sizeoffs.
    raw.data[3 + sizeoffs] = (byte) (sz & 0xFF);
    raw.data[2 + sizeoffs] = (byte) ((sz >>= 8) & 0xFF);
    raw.data[1 + sizeoffs] = (byte) ((sz >>= 8) & 0xFF);
    raw.data[sizeoffs] = (byte) ((sz >>= 8) & 0xFF);

    return raw;

  }

  /**
   * Writes a 2-byte big-endian length, then the bytes in the platform default charset, so "/1"
   * becomes 00 02 followed by its two characters; lengths above 65535 keep only their low 16 bits.
   */
  public static RawData writestring(RawData raw, String str) {
    byte[] data = str.getBytes();
    int len = data.length;

    raw.increaseLength(len + 2);

    raw.data[raw.offset] = (byte) (len >> 8);
    raw.data[raw.offset + 1] = (byte) (len);
    raw.offset += 2;

    System.arraycopy(data, 0, raw.data, raw.offset, data.length);
    raw.offset += data.length;
    return raw;
  }

  private static boolean ensureLength(RawData data, int len) {
    // True when len bytes remain after the offset; for example, offset 8 in a 10-byte array passes
    // for 2 and fails for 3.
    return data.offset + len <= data.data.length;
  }

  @Override
  public String toString() {
    // Header and body are printed with toString(4) on new lines, and a missing one prints as null.
    return new StringBuffer("AmfMessage:\n")
      .append(String.format("  func: %s\n", funcname))
      .append(String.format("  header: %s\n", header == null ? null : "\n" + header.toString(4)))
      .append(String.format("  body: %s", body != null ? "\n" + body.toString(4) : null))
      .toString();
  }
}
