// Part of the local replacement of the app's servers, for development and tests: a compact AMF0
// reader/writer and the AMF0 remoting packet (the body format of /gateway.php and /rgw/...amf).
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF0 values map to Java as: number - Double, boolean - Boolean, string / long string / xml -
 * String, object / ECMA array / typed object - Map (LinkedHashMap, member order kept), strict array -
 * List, date - Date, null / undefined / unsupported - null. Writing takes any Number, Boolean,
 * CharSequence, Map, Iterable, Object[], Date or null (other values are written as their toString).
 */
public final class Amf0 {

    private static final int NUMBER = 0, BOOLEAN = 1, STRING = 2, OBJECT = 3, NULL = 5, UNDEFINED = 6,
            REFERENCE = 7, ECMA_ARRAY = 8, OBJECT_END = 9, STRICT_ARRAY = 10, DATE = 11, LONG_STRING = 12,
            UNSUPPORTED = 13, XML = 15, TYPED_OBJECT = 16;

    /** One message body of a remoting packet. */
    public static final class Body {
        public final String target, response;
        public final Object value;

        public Body(String target, String response, Object value) {
            this.target = target;
            this.response = response;
            this.value = value;
        }
    }

    private Amf0() {
    }

    // ---- packets

    /** Reads a remoting packet: version, headers (skipped), bodies. */
    public static List<Body> readPacket(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readUnsignedShort(); // version
        int headers = in.readUnsignedShort();
        // Headers are read only to step past them: their names and values are dropped, so a header
        // the client marks as must-understand has no effect on the bodies returned.
        for (int i = 0; i < headers; i++) {
            readUtf(in);
            in.readUnsignedByte(); // must understand
            in.readInt(); // length
            read(in, new ArrayList<>());
        }
        int count = in.readUnsignedShort();
        List<Body> bodies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String target = readUtf(in), response = readUtf(in);
            in.readInt(); // length, often -1
            bodies.add(new Body(target, response, read(in, new ArrayList<>())));
        }
        return bodies;
    }

    /** Writes an AMF0 remoting packet with no headers and the given bodies. */
    public static byte[] writePacket(List<Body> bodies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(bodies.size());
        for (Body b : bodies) {
            writeUtf(out, b.target);
            writeUtf(out, b.response);
            byte[] value = encode(b.value);
            out.writeInt(value.length);
            out.write(value);
        }
        return bytes.toByteArray();
    }

    // ---- values

    public static Object decode(byte[] data) throws IOException {
        return read(new DataInputStream(new ByteArrayInputStream(data)), new ArrayList<>());
    }

    public static byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    /** Reads one value; refs collects the complex values read so far, for reference markers. */
    static Object read(DataInputStream in, List<Object> refs) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case NUMBER:
                return in.readDouble();
            case BOOLEAN:
                return in.readUnsignedByte() != 0;
            case STRING:
                return readUtf(in);
            case LONG_STRING:
            case XML:
                return readLongUtf(in);
            case NULL:
            case UNDEFINED:
            case UNSUPPORTED:
                return null;
            case DATE: {
                double millis = in.readDouble();
                in.readShort(); // time zone, unused
                return new Date((long) millis);
            }
            case TYPED_OBJECT:
                readUtf(in); // class name
                return readMembers(in, refs);
            case OBJECT:
                return readMembers(in, refs);
            case ECMA_ARRAY:
                in.readInt(); // approximate count
                return readMembers(in, refs);
            case STRICT_ARRAY: {
                int n = in.readInt();
                List<Object> list = new ArrayList<>();
                refs.add(list);
                for (int i = 0; i < n; i++) list.add(read(in, refs));
                return list;
            }
            case REFERENCE: {
                int index = in.readUnsignedShort();
                if (index >= refs.size()) throw new IOException("AMF0 reference out of range: " + index);
                return refs.get(index);
            }
            // Markers 4, 14 and 17 end up here and fail the read; 17 is the AMF0 marker that
            // switches to an AMF3 value, which this reader does not decode, unlike a full AMF0
            // decoder.
            default:
                throw new IOException("Unsupported AMF0 type " + type);
        }
    }

    private static Map<String, Object> readMembers(DataInputStream in, List<Object> refs) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        refs.add(map);
        while (true) {
            String key = readUtf(in);
            if (key.isEmpty()) {
                in.mark(1);
                if (in.readUnsignedByte() == OBJECT_END) return map;
                in.reset();
            }
            map.put(key, read(in, refs));
        }
    }

    static void write(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(NULL);
        } else if (v instanceof Number) {
            out.writeByte(NUMBER);
            out.writeDouble(((Number) v).doubleValue());
        } else if (v instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeByte((Boolean) v ? 1 : 0);
        } else if (v instanceof Date) {
            out.writeByte(DATE);
            out.writeDouble(((Date) v).getTime());
            out.writeShort(0);
        } else if (v instanceof Map) {
            out.writeByte(OBJECT);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Members whose value is null are left out rather than written with the AMF0 null
                // marker, so the receiver sees the key as absent, not as null.
                if (e.getValue() == null) continue;
                writeUtf(out, String.valueOf(e.getKey()));
                write(out, e.getValue());
            }
            writeUtf(out, "");
            out.writeByte(OBJECT_END);
        } else if (v instanceof Iterable || v instanceof Object[]) {
            List<Object> items = new ArrayList<>();
            if (v instanceof Object[]) for (Object o : (Object[]) v) items.add(o);
            else for (Object o : (Iterable<?>) v) items.add(o);
            out.writeByte(STRICT_ARRAY);
            out.writeInt(items.size());
            for (Object o : items) write(out, o);
        } else {
            // Any type not matched above is written as the string of its toString, so reading it
            // back gives a String, not a value of the original type.
            byte[] s = v.toString().getBytes(StandardCharsets.UTF_8);
            if (s.length > 0xFFFF) {
                out.writeByte(LONG_STRING);
                out.writeInt(s.length);
            } else {
                out.writeByte(STRING);
                out.writeShort(s.length);
            }
            out.write(s);
        }
    }

    private static String readUtf(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String readLongUtf(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) throw new IOException("Bad AMF0 long string length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeUtf(DataOutputStream out, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }
}
