/*
 * Unchecked exception thrown by Verify when a checked condition or non-null reference fails.
 */
package quince;

import javax.annotation.Nullable;

public class VerifyException extends RuntimeException {
    
    public VerifyException() {
    }
    
    public VerifyException(@Nullable String message) {
        super(message);
    }
}
