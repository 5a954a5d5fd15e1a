/*
 * Each check throws IllegalArgumentException, IllegalStateException or NullPointerException when
 * its condition fails, with no message, the message's string form, or a message built by format
 * from a template; checkNotNull returns its argument so a check and an assignment fit in one step.
 */
package quince;

import javax.annotation.Nullable;

/**
 * Static checks for arguments, state and null references, as in Guava. Message templates use
 * {@code %s} placeholders only.
 */
public final class Preconditions {

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, @Nullable Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void checkArgument(boolean expression, @Nullable String errorMessageTemplate,
            @Nullable Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalArgumentException(format(errorMessageTemplate, errorMessageArgs));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, @Nullable Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    public static void checkState(boolean expression, @Nullable String errorMessageTemplate,
            @Nullable Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalStateException(format(errorMessageTemplate, errorMessageArgs));
        }
    }

    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(@Nullable T reference, @Nullable Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static <T> T checkNotNull(@Nullable T reference, @Nullable String errorMessageTemplate,
            @Nullable Object... errorMessageArgs) {
        if (reference == null) {
            throw new NullPointerException(format(errorMessageTemplate, errorMessageArgs));
        }
        return reference;
    }

    /**
     * Substitutes each {@code %s} in template with the next argument. Arguments left over are
     * appended in square brackets, e.g. {@code format("a %s", 1, 2)} gives {@code "a 1 [2]"}.
     */
    static String format(@Nullable String template, @Nullable Object... args) {
        // A null template becomes "null" and a null argument array becomes a single placeholder
        // argument, so formatting does not throw on either.
        template = String.valueOf(template);
        if (args == null) {
            args = new Object[] {"(Object[])null"};
        }
        // Capacity guess of 16 characters per argument; the builder grows if that is too small.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        // Each pass copies the text up to the next %s, then the next argument, and moves past the
        // placeholder; the loop stops when the arguments run out or no placeholder remains.
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        // Copies the rest of the template, including any %s left unfilled: format("%s is %s", "x")
        // gives "x is %s".
        builder.append(template, templateStart, template.length());
        // Arguments that found no placeholder are listed after the text, comma separated inside
        // brackets.
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    private Preconditions() {
    }
}
