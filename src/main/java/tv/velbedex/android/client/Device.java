/*
 * Value type that identifies a device by manufacturer and model, both lowercased with the root
 * locale so list lookups ignore case. The description is only a label and takes no part in
 * equality, hashing or toString.
 */
package tv.velbedex.android.client;

import java.util.Locale;

import javax.annotation.Nullable;

public final class Device
{
	public final String description;
	public final String manufacturer;
	public final String model;

	private static final Locale locale = Locale.ROOT;

	/**
	 * manufacturer and model must be non-null; description may be null.
	 */
	public Device(@Nullable String description, String manufacturer, String model)
	{
		this.description = description;
		this.manufacturer = manufacturer.toLowerCase(locale);
		this.model = model.toLowerCase(locale);
	}

	@Override
	public final boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		Device device = (Device) o;

		return model.equals(device.model) && manufacturer.equals(device.manufacturer);
	}

	@Override
	public final int hashCode()
	{
		int result = model.hashCode();
		result = 31 * result + manufacturer.hashCode();
		return result;
	}

	@Override
	public final String toString()
	{
		return "Device{" +
				"model='" + model + '\'' +
				", manufacturer='" + manufacturer + '\'' +
				'}';
	}

}
