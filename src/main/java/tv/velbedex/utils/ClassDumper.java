package tv.velbedex.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;

/**
 * Logs the fields of a class with their values, one line each: the static fields, and with an
 * instance also its instance fields.
 */
public class ClassDumper {

	private ClassDumper() { }

	public static void dump(Logger logger, Class<?> clazz, Object instance) {
		for (Field field : clazz.getDeclaredFields()) {
			final boolean isStatic = Modifier.isStatic(field.getModifiers());
			if (!isStatic && instance == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				logger.info("{}.{} = {}", clazz.getSimpleName(), field.getName(), field.get(isStatic ? null : instance));
			} catch (Exception e) {
				logger.info("{}.{} not readable: {}", clazz.getSimpleName(), field.getName(), e.toString());
			}
		}
	}
}
