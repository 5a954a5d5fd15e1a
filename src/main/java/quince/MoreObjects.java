package quince;

import java.util.Arrays;

import javax.annotation.Nullable;

public final class MoreObjects {

    /**
     * Returns the first argument if it is not null, otherwise the second.
     *
     * @throws NullPointerException if both are null
     */
    public static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
        return (first != null) ? first : Preconditions.checkNotNull(second);
    }

    /** Helper for toString, named after the simple class name of {@code self}. */
    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    /**
     * Builds {@code ClassName{name1=value1, name2=value2}}. Null values print as {@code null}.
     */
    public static final class ToStringHelper {
        private final StringBuilder fields = new StringBuilder();
        private final String className;

        private ToStringHelper(String className) {
            this.className = Preconditions.checkNotNull(className);
        }

        public ToStringHelper add(String name, @Nullable Object value) {
            Preconditions.checkNotNull(name);
            if (fields.length() > 0) {
                fields.append(", ");
            }
            fields.append(name).append('=');
            if (value != null && value.getClass().isArray()) {
                String arrayString = Arrays.deepToString(new Object[] {value});
                fields.append(arrayString, 1, arrayString.length() - 1);
            } else {
                fields.append(value);
            }
            return this;
        }

        @Override
        public String toString() {
            return className + '{' + fields + '}';
        }
    }

    private MoreObjects() {
    }
}
