/*
 * Derives SocialStreamSettings from an optional Components value. Each time the dependency is set,
 * onDependencySet builds new settings and stores them with set, so this property follows the
 * latest components.
 */
package tv.velbedex.socialstream;

import quince.Optional;
import quince.property.Property;
import quince.property.impl.DependentProperty;

import tv.velbedex.api.data.Component;
import tv.velbedex.api.data.Components;

public class SocialStreamSettingsProperty extends DependentProperty<SocialStreamSettings, Optional<Components>> {


	public SocialStreamSettingsProperty(Property<Optional<Components>> property) {
		super(property);
	}

	@Override
	public void set(SocialStreamSettings value) {
		super.set(value);
	}

	@Override
	protected void onDependencySet(Optional<Components> value) {

		SocialStreamSettings settings;

		if (value.isPresent()) {
			Components components = value.get();

			// Settings are enabled only when the component list contains social_stream, and then
			// take prefix and suffix from the social stream config. An absent Optional and a list
			// without the component both give disabled settings.
			if (components.components.contains(Component.social_stream)) {
				settings = new SocialStreamSettings(true, components.configs.socialStream.prefix, components.configs.socialStream.suffix);
			} else {
				settings = SocialStreamSettings.createDisabled();
			}
		} else {
			settings = SocialStreamSettings.createDisabled();
		}

		set(settings);
	}
}
