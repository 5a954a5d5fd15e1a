package quince;

public final class Enums {

    /**
     * Returns the constant of {@code enumClass} named exactly {@code value}, or absent if there is
     * none.
     */
    public static <T extends Enum<T>> Optional<T> getIfPresent(Class<T> enumClass, String value) {
        Preconditions.checkNotNull(enumClass);
        Preconditions.checkNotNull(value);
        try {
            return Optional.of(Enum.valueOf(enumClass, value));
        } catch (IllegalArgumentException e) {
            return Optional.absent();
        }
    }

    private Enums() {
    }
}
