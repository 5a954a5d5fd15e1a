package quince.concurrent;

import javax.annotation.Nullable;

/**
 * {@link RuntimeException} that wraps the cause of a failed computation.
 */
public class UncheckedExecutionException extends RuntimeException {
    /**
     * Pinned so serialized instances keep a stable identifier across builds.
     */
    private static final long serialVersionUID = 0L;
    
    /** Creates a new instance with {@code null} as its detail message. */
    protected UncheckedExecutionException() {
    }
    
    /** Creates a new instance with the given detail message. */
    protected UncheckedExecutionException(@Nullable String message) {
        super(message);
    }
    
    /** Creates a new instance with the given detail message and cause. */
    public UncheckedExecutionException(@Nullable String message, @Nullable Throwable cause) {
        // Any Throwable is accepted as the cause, checked or unchecked.
        super(message, cause);
    }
    
    /** Creates a new instance with the given cause. */
    public UncheckedExecutionException(@Nullable Throwable cause) {
        // With a non-null cause, the detail message becomes the cause's toString.
        super(cause);
    }
}
