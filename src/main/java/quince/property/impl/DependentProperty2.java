package quince.property.impl;

import quince.property.Property;
import quince.property.Subscriber;

/**
 * SettableProperty that depends on two other properties. {@link #onDependenciesSet} is called
 * every time the value of any of the dependent properties changes, but only when ALL dependent
 * properties have non-null values.
 */
public abstract class DependentProperty2<T, U, V> extends SettableProperty<T> {
    private U value1;
    private V value2;
    
    public DependentProperty2(Property<U> property1, Property<V> property2) {
        // A SettableProperty source with a value calls back during subscribe, so onDependenciesSet
        // can run inside this constructor, before subclass fields are initialized.
        property1.subscribe(new Subscriber<U>() {
            @Override
            public void onPropertyChanged(U newValue) {
                value1 = newValue;
                setValue();
            }
        });
        property2.subscribe(new Subscriber<V>() {
            @Override
            public void onPropertyChanged(V newValue) {
                value2 = newValue;
                setValue();
            }
        });
    }
    
    private void setValue() {
        // A null from either source suppresses the callback; the other stored value is kept.
        if (value1 != null && value2 != null) {
            onDependenciesSet(value1, value2);
        }
    }
    
    protected abstract void onDependenciesSet(U value1, V value2);
}
