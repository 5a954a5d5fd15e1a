/*
 * Maps a Long to its decimal string and back, passing null through; a non-numeric string makes
 * parseLong throw NumberFormatException.
 */
package tv.velbedex.converters;

import com.google.common.base.Converter;

public class LongToStringConverter extends Converter<Long, String> {

    @Override
    protected String doForward(Long value) {
        return value != null ? Long.toString(value) : null;
    }

    @Override
    protected Long doBackward(String value) {
        return value != null ? Long.parseLong(value) : null;
    }

}
