/*
 * Converts one object to a byte array with standard Java serialization and back, wrapping the
 * checked failures as IllegalArgumentException with the original exception as cause.
 */
package quince;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Java serialization to and from byte arrays, as commons-lang3's SerializationUtils. Failures are
 * thrown as {@link IllegalArgumentException}.
 */
public final class Serialization {

    public static byte[] serialize(@Nullable Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        // The try block closes the stream before toByteArray runs, which flushes its buffered data
        // into the byte array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] objectData) {
        Preconditions.checkNotNull(objectData);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(objectData))) {
            // The cast is unchecked: a stored object of another type fails only where the caller
            // uses the result.
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Serialization() {
    }
}
