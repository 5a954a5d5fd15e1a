/*
 * Value object for one RGB colour whose three final int components are compared one by one and
 * hashed together.
 */
package tv.velbedex.api.data.design;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * One colour of a channel's design, as its red, green and blue parts (0 to 255).
 */
public class Color implements Serializable {

    public final int red;
    public final int green;
    public final int blue;

    public Color(final int red, final int green, final int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Color color = (Color) o;

        // Two colours are equal only when all three components match. The exact class check above
        // means a subclass never matches.
        return red == color.red && green == color.green && blue == color.blue;
    }

    @Override public int hashCode() {
        // Folds the components as (red*31+green)*31+blue. For example, red 1, green 2 and blue 3
        // give (31+2)*31+3 = 1026.
        int result = red;
        result = 31 * result + green;
        result = 31 * result + blue;
        return result;
    }

    @Override public String toString() {
        return "Color{" +
                "red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                '}';
    }

}
