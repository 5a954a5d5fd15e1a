/*
 * Reads and writes WebSocket frames for a client. start pulls bytes from an okio source and steps
 * through stages: 0 reads the first header byte, 1 the length byte, 2 any extended length, 3 the
 * mask key and 4 the payload, after which the frame is emitted and the stage returns to 0.
 * emitFrame joins fragmented text or binary messages in a shared buffer, answers pings with pongs
 * and reports close frames to the client. The frame methods build outgoing frames, each masked
 * with a new random key while mMasking is set. mClosed, set by close or at end of stream, stops
 * both reading and emitting.
 */
package tv.velbedex.geisha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okio.BufferedSource;
import okio.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybiParser {

    private static final Logger logger = LoggerFactory.getLogger(HybiParser.class.getName());

    private static final int CLOSE_STATUS_NORMAL = 1000;
    private static final int CLOSE_STATUS_STREAM_EOF = -1;

    private WebSocketClient mClient;

    private boolean mFinal;
    private int mOpcode;
    /**
     * Number of extended length bytes to read in stage 2: 2 when the length byte says 126,
     * otherwise 8.
     */
    private int mLengthSize;
    private int mLength;
    private boolean mMasked;
    private int mStage;

    private boolean mMasking = true;
    private byte[] mMask = {};
    private byte[] mPayload = {};

    /**
     * volatile, so a close made on one thread is seen by a loop running start on another.
     */
    private volatile boolean mClosed = false;

    /**
     * Holds the fragments of the message in progress until its final continuation frame arrives.
     */
    private ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

    /**
     * 0 while no fragmented message is open, otherwise MODE_TEXT or MODE_BINARY, set by the first
     * fragment.
     */
    private int mMode;

    /**
     * FIN and MASK share 0x80 because each is the top bit of a different header byte.
     */
    private static final int FIN = 0x80;
    private static final int MASK = 0x80;
    private static final int RSV1 = 0x40;
    private static final int RSV2 = 0x20;
    private static final int RSV3 = 0x10;
    private static final int OPCODE = 0x0f;
    private static final int LENGTH = 0x7f;

    private static final int MODE_TEXT = 1;
    private static final int MODE_BINARY = 2;

    private static final int OP_CONTINUATION = 0x00;
    private static final int OP_TEXT = 0x01;
    private static final int OP_BINARY = 0x02;
    private static final int OP_CLOSE = 0x08;
    private static final int OP_PING = 0x09;
    private static final int OP_PONG = 0x0a;
    private static final List<Integer> OPCODES = Arrays.asList(OP_CONTINUATION, OP_TEXT, OP_BINARY, OP_CLOSE, OP_PING, OP_PONG);
    private static final List<Integer> FRAGMENTED_OPCODES = Arrays.asList(OP_CONTINUATION, OP_TEXT, OP_BINARY);

    /**
     * Mask for reading a signed byte as 0 to 255.
     */
    private static final int BYTE = 255;

    public HybiParser(WebSocketClient client) {
        mClient = client;
    }

    /**
     * XORs each byte from offset onward with the key, in place, cycling through the 4 key bytes so
     * that key byte 0 lands on payload[offset]. An empty key returns the array unchanged, which is
     * how unmasked frames pass through.
     */
    private static byte[] mask(byte[] payload, byte[] mask, int offset) {
        if (mask.length == 0) return payload;

        for (int i = 0; i < payload.length - offset; i++) {
            payload[offset + i] = (byte) (payload[offset + i] ^ mask[i % 4]);
        }
        return payload;
    }

    public void start(BufferedSource source) throws IOException {
        try {
            // okio's exhausted blocks until more data arrives or the stream ends, so the loop runs
            // until end of stream or close.
            while (!mClosed && !source.exhausted()) {
                switch (mStage) {
                    case 0:
                        parseOpcode(source.readByte());
                        break;
                    case 1:
                        parseLength(source.readByte());
                        break;
                    case 2:
                        // readByteArray reads exactly the given count and throws EOFException if
                        // the stream ends first.
                        parseExtendedLength(source.readByteArray(mLengthSize));
                        break;
                    case 3:
                        mMask = source.readByteArray(4);
                        mStage = 4;
                        break;
                    case 4:
                        mPayload = source.readByteArray(mLength);
                        emitFrame();
                        mStage = 0;
                        break;
                    default:
                        break;
                }
            }
            // A stream that ends without a close from this side is reported once as closed by the
            // peer.
            if (!mClosed) {
                mClient.onSocketClosedByPeer();
                mClosed = true;
            }
        } catch (IOException e) {
            if (!mClosed) {
                throw e;
            }
        }
    }

    /**
     * Example: first byte 0x81 gives FIN set and opcode 1, a complete text frame; any RSV bit set
     * is rejected.
     */
    private void parseOpcode(byte data) throws ProtocolError {
        final boolean rsv1 = (data & RSV1) == RSV1;
        final boolean rsv2 = (data & RSV2) == RSV2;
        final boolean rsv3 = (data & RSV3) == RSV3;

        if (rsv1 || rsv2 || rsv3) {
            throw new ProtocolError("RSV not zero");
        }

        mFinal = (data & FIN) == FIN;
        mOpcode = (data & OPCODE);
        // Cleared on every frame, so an unmasked frame is not unmasked with the previous frame's
        // key.
        mMask = new byte[0];
        mPayload = new byte[0];

        if (!OPCODES.contains(mOpcode)) {
            throw new ProtocolError("Bad opcode");
        }

        // Close, ping and pong frames must be final; a non-final one is rejected.
        if (!FRAGMENTED_OPCODES.contains(mOpcode) && !mFinal) {
            throw new ProtocolError("Expected non-final packet");
        }

        mStage = 1;
    }

    /**
     * The low 7 bits give the length: 0 to 125 is the length itself, 126 means 2 more length bytes
     * and 127 means 8. Example: 0xFE is masked with 2 extended bytes to follow.
     */
    private void parseLength(byte data) {
        mMasked = (data & MASK) == MASK;
        mLength = (data & LENGTH);

        if (mLength >= 0 && mLength <= 125) {
            mStage = mMasked ? 3 : 4;
        } else {
            mLengthSize = (mLength == 126) ? 2 : 8;
            mStage = 2;
        }
    }

    /**
     * getInteger rejects lengths above Integer.MAX_VALUE before the payload is read.
     */
    private void parseExtendedLength(byte[] data) throws ProtocolError {
        mLength = getInteger(data);
        mStage = mMasked ? 3 : 4;
    }

    public byte[] frame(String data) {
        return frame(data, OP_TEXT, -1);
    }

    public byte[] frame(byte[] data) {
        return frame(data, OP_BINARY, -1);
    }

    private byte[] frame(String data, int opcode, int errorCode) {
        return frame(ByteString.encodeUtf8(data).toByteArray(), opcode, errorCode);
    }

    /**
     * Example: 10 bytes of text with masking on gives a 2-byte header plus a 4-byte key, so offset
     * 6 and a 16-byte array with second byte 0x80 | 10.
     */
    private byte[] frame(byte[] data, int opcode, int errorCode) {
        // Reserves 2 bytes for the close status code when one is given.
        int insert = (errorCode > 0) ? 2 : 0;
        int length = insert + data.length;
        int header = (length <= 125) ? 2 : (length <= 65535 ? 4 : 10);
        int offset = header + (mMasking ? 4 : 0);
        int masked = mMasking ? MASK : 0;
        byte[] frame = new byte[length + offset];

        // FIN is always set, so outgoing messages are never split into fragments.
        frame[0] = (byte) ((byte) opcode | 0x80);

        if (length <= 125) {
            frame[1] = (byte) (masked | length);
        } else if (length <= 65535) {
            frame[1] = (byte) (masked | 126);
            // Big-endian 16-bit length: 300 gives bytes 1 and 44 after the 126 marker.
            frame[2] = (byte) Math.floor(length / 256);
            frame[3] = (byte) (length);
        } else {
            frame[1] = (byte) (masked | 127);
            // Big-endian 64-bit length; each byte is the length divided by a power of two, cut to
            // its low 8 bits by the cast. Because length is an int, the first four bytes are
            // always 0.
            frame[2] = (byte) Math.floor(length / Math.pow(2, 56));
            frame[3] = (byte) Math.floor(length / Math.pow(2, 48));
            frame[4] = (byte) Math.floor(length / Math.pow(2, 40));
            frame[5] = (byte) Math.floor(length / Math.pow(2, 32));
            frame[6] = (byte) Math.floor(length / Math.pow(2, 24));
            frame[7] = (byte) Math.floor(length / Math.pow(2, 16));
            frame[8] = (byte) Math.floor(length / Math.pow(2, 8));
            frame[9] = (byte) (length);
        }

        if (errorCode > 0) {
            // Big-endian status code ahead of the data, e.g. 1000 gives bytes 3 and 232.
            frame[offset] = (byte) Math.floor(errorCode / 256);
            frame[offset + 1] = (byte) errorCode;
        }

        System.arraycopy(data, 0, frame, offset + insert, data.length);

        if (mMasking) {
            // A new 4-byte key is written right after the header, then everything from offset
            // onward, the status code and data, is XOR-ed with it.
            byte[] key = {(byte) (Math.floor(Math.random() * 256)),
                    (byte) (Math.floor(Math.random() * 256)),
                    (byte) (Math.floor(Math.random() * 256)),
                    (byte) (Math.floor(Math.random() * 256))};
            System.arraycopy(key, 0, frame, header, 4);
            mask(frame, key, offset);
        }

        return frame;
    }

    private void ping(String message) {
        // Pings go through send, while pongs and close frames go through sendFrame.
        mClient.send(frame(message, OP_PING, -1));
    }

    /**
     * Only the first call sends a close frame; mClosed is set before sending, so the read loop
     * stops and frames read later are ignored.
     */
    private void close(int status, String message) {
        if (!mClosed) {
            mClosed = true;
            mClient.sendFrame(frame(message, OP_CLOSE, status));
        }
    }

    public void close() {
        // Status 1000 with an empty reason, so the close payload is only the 2 status bytes.
        close(CLOSE_STATUS_NORMAL, "");
    }

    private void emitFrame() throws IOException {
        // Frames that finish arriving after close are dropped unreported.
        if (mClosed) return;

        // Unmasks in place; with the empty key of an unmasked frame this changes nothing.
        byte[] payload = mask(mPayload, mMask, 0);
        if (mOpcode == OP_CONTINUATION) {
            // A continuation frame with no open text or binary message is a protocol error.
            if (mMode == 0)
                throw new ProtocolError("Mode was not set.");

            mBuffer.write(payload);
            if (mFinal) {
                byte[] message = mBuffer.toByteArray();
                if (mMode == MODE_TEXT) {
                    mClient.onTextMessage(ByteString.of(message).utf8());
                } else {
                    mClient.onBinaryMessage(message);
                }

                // Back to the no-open-message state, with the buffer emptied for the next
                // fragmented message.
                reset();
            }

        } else if (mOpcode == OP_TEXT) {
            if (mFinal) {
                String messageText = ByteString.of(payload).utf8();
                mClient.onTextMessage(messageText);
            } else {
                mMode = MODE_TEXT;
                mBuffer.write(payload);
            }
        } else if (mOpcode == OP_BINARY) {
            if (mFinal) {
                mClient.onBinaryMessage(payload);
            } else {
                mMode = MODE_BINARY;
                mBuffer.write(payload);
            }
        } else if (mOpcode == OP_CLOSE) {
            // Status code from the first two payload bytes, e.g. 03 E8 gives 1000, or 0 if
            // shorter; the reason is the UTF-8 text after them, or null when there is none.
            int code = (payload.length >= 2) ? 256 * (payload[0] & BYTE) + (payload[1] & BYTE) : 0;
            String message = (payload.length > 2) ? ByteString.of(slice(payload, 2)).utf8() : null;
            mClient.onWebSocketDisconnected(code, message);
        } else if (mOpcode == OP_PING) {
            if (payload.length > 125) {
                throw new ProtocolError("Ping payload too large");
            }
            // The pong echoes the ping's payload.
            mClient.sendFrame(frame(payload, OP_PONG, -1));
        } else if (mOpcode == OP_PONG) {
            ByteString.of(payload).utf8();
        }
    }

    private void reset() {
        mMode = 0;
        mBuffer.reset();
    }

    /**
     * Values outside 0 to Integer.MAX_VALUE throw ProtocolError, so the cast to int is exact.
     */
    private int getInteger(byte[] bytes) throws ProtocolError {
        long i = byteArrayToLong(bytes, 0, bytes.length);
        if (i < 0 || i > Integer.MAX_VALUE) {
            throw new ProtocolError("Bad integer: " + i);
        }
        return (int) i;
    }

    /**
     * Big-endian: the first byte is the most significant, so {0x01, 0x2C} gives 256 + 44 = 300.
     */
    private static long byteArrayToLong(byte[] b, int offset, int length) {
        if (b.length < length) {
            throw new IllegalArgumentException("length must be less than or equal to b.length");
        }

        long value = 0;
        for (int i = 0; i < length; i++) {
            int shift = (length - 1 - i) * 8;
            value += (long) ((b[i + offset] & 0x000000FF) << shift);
        }

        return value;
    }

    private byte[] slice(byte[] array, int start) {
        // Copies from start to the end of the array, e.g. the close reason after the 2 status
        // bytes.
        return Arrays.copyOfRange(array, start, array.length);
    }

    /**
     * Subclasses IOException, so start rethrows it before close and drops it afterwards, like any
     * read error.
     */
    public static class ProtocolError extends IOException {
        public ProtocolError(String detailMessage) {
            super(detailMessage);
        }
    }
}
