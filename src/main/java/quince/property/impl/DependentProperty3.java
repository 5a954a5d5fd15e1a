package quince.property.impl;

import quince.property.Property;
import quince.property.Subscriber;

/**
 * SettableProperty that depends on three other properties. {@link #onDependenciesSet} is called
 * every time the value of any of the dependent properties changes, but only when ALL dependent
 * properties have non-null values.
 */
public abstract class DependentProperty3<T, U, V, W> extends SettableProperty<T> {
    private U value1;
    private V value2;
    private W value3;
    
    public DependentProperty3(Property<U> property1, Property<V> property2, Property<W> property3) {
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
        property3.subscribe(new Subscriber<W>() {

            @Override
            public void onPropertyChanged(W newValue) {
                value3 = newValue;
                setValue();
            }
        });
    }
    
    private void setValue() {
        // All three values must be non-null. A null from any source suppresses the callback until
        // it changes again, and the other stored values are kept.
        if (value1 != null && value2 != null && value3 != null) {
            onDependenciesSet(value1, value2, value3);
        }
    }
    
    protected abstract void onDependenciesSet(U value1, V value2, W value3);
}
