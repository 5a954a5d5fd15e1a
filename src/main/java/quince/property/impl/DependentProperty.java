package quince.property.impl;

import quince.property.Property;
import quince.property.Subscriber;

/**
 * SettableProperty that depends on another property. {@link #onDependencySet} is called every
 * time the value of the dependent property changes to a non-null value.
 */
public abstract class DependentProperty<T, U> extends SettableProperty<T> {

    public DependentProperty(Property<U> property) {
        // A SettableProperty source with a value calls back during subscribe, so onDependencySet
        // can run inside this constructor, before subclass fields are initialized.
        property.subscribe(new Subscriber<U>() {
            @Override
            public void onPropertyChanged(U newValue) {
                if (newValue != null) {
                    onDependencySet(newValue);
                }
            }
        });
    }

    protected abstract void onDependencySet(U value);
}
