package quince.concurrent;

import javax.annotation.Nullable;

/**
 * Error variant of {@link UncheckedExecutionException}. The {@linkplain #getCause cause} of an
 * {@code ExecutionError} is an {@link Error}.
 */
public class ExecutionError extends Error {
    /**
     * Pinned so serialized instances keep a stable identifier across builds.
     */
    private static final long serialVersionUID = 0L;
    
    /** Creates a new instance with {@code null} as its detail message. */
    protected ExecutionError() {
    }
    
    /**
     * Creates a new instance with the given detail message.
     */
    protected ExecutionError(@Nullable String message) {
        super(message);
    }
    
    /**
     * Creates a new instance with the given detail message and cause.
     */
    public ExecutionError(@Nullable String message, @Nullable Error cause) {
        // The public constructors accept only an Error cause, which keeps getCause an Error for
        // instances built through them.
        super(message, cause);
    }
    
    /**
     * Creates a new instance with the given cause.
     */
    public ExecutionError(@Nullable Error cause) {
        // With a non-null cause, the detail message becomes the cause's toString.
        super(cause);
    }
}
