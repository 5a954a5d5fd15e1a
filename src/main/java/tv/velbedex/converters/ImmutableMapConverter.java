/*
 * Turns an immutable map into a Base64 string of its Java-serialized bytes and back again. Going
 * backward, null input or an empty decode gives null; an object that is not an ImmutableMap is
 * logged, Crash.ifTestBuild is called, and null is returned.
 */
package tv.velbedex.converters;

import com.google.common.base.Converter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.utils.Base64;
import tv.velbedex.utils.Crash;

public class ImmutableMapConverter<T extends Serializable, U extends Serializable>
		extends Converter<ImmutableMap<T, U>, String> {

	private final static Logger logger = LoggerFactory
			.getLogger(tv.velbedex.converters.ImmutableMapConverter.class);

	@Override
	protected String doForward(final ImmutableMap<T, U> map) {
		return Base64.encodeToString(
				org.apache.commons.lang3.SerializationUtils.serialize(map), false);
	}

	@Override
	protected ImmutableMap<T, U> doBackward(final String encoded) {
		ImmutableMap<T, U> map = null;
		// Null becomes an empty string so that decode is never handed null.
		String base64 = Strings.nullToEmpty(encoded);
		byte[] bytes = tv.velbedex.utils.Base64.decode(base64);
		if (bytes.length > 0) {
			Object deserialized = SerializationUtils.deserialize(bytes);
			try {
				// Only the raw ImmutableMap type is checked by this cast; the key and value types
				// are not verified.
				map = (ImmutableMap<T, U>) deserialized;
			} catch (ClassCastException e) {
				logger.error("Could not cast deserialized object to desired HashMap./n{}", e);
				Crash.ifTestBuild();
			}
		}
		return map;
	}
}
