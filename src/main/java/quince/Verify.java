package quince;

import javax.annotation.Nullable;

/**
 * Checks for conditions that are expected to always hold. A failed check throws a
 * {@link VerifyException}.
 */
public final class Verify {
    
    /**
     * Verifies that the given condition is true.
     * 
     * @param condition
     *            the condition to be checked
     * @throws VerifyException
     *             (a RuntimeException) if condition is false.
     */
    public static void verify(boolean condition) {
        // The no-argument form builds no message, so a failed check carries a null detail message.
        if (!condition) {
            throw new VerifyException();
        }
    }
    
    /**
     * Verifies that the given condition is true.
     * <p>
     * The exception message is built from the template and arguments with
     * {@code Preconditions.format}.
     * 
     * @param condition
     *            the condition to be checked
     * @param errorMessageTemplate
     *            a template for the exception message, should the check fail.
     * @param errorMessageArgs
     *            arguments for the error message template.
     * @throws VerifyException
     *             (a RuntimeException) if condition is false.
     */
    public static void verify(boolean condition, @Nullable String errorMessageTemplate,
            @Nullable Object... errorMessageArgs) {
        if (!condition) {
            // The message is formatted only when the check fails, so a passing check never builds
            // the string.
            throw new VerifyException(Preconditions.format(errorMessageTemplate, errorMessageArgs));
        }
    }
    
    /**
     * Verifies that the given object reference is not null.
     * 
     * @param reference
     *            object to verify
     * @return the reference
     * @throws VerifyException
     *             if reference is null.
     */
    public static <T> T verifyNotNull(@Nullable T reference) {
        // The fixed message has no placeholders, so no arguments are passed and both overloads
        // fail the same way.
        return verifyNotNull(reference, "expected a non-null reference");
    }
    
    /**
     * Verifies that the given object reference is not null.
     * 
     * @param reference
     *            object to verify
     * @param errorMessageTemplate
     *            a template for the exception message, should the check fail.
     * @param errorMessageArgs
     *            arguments for the error message template.
     * @return the reference
     * @throws VerifyException
     *             if reference is null.
     */
    public static <T> T verifyNotNull(@Nullable T reference, @Nullable String errorMessageTemplate,
            @Nullable Object... errorMessageArgs) {
        // Returns the same reference it checked, so a call can sit inside an assignment or
        // argument list.
        verify(reference != null, errorMessageTemplate, errorMessageArgs);
        return reference;
    }
    
    /**
     * Static utility: the private constructor blocks instantiation.
     */
    private Verify() {
    }
}
