/*
 * Lets a subclass receive a property's changes only between subscribe and unsubscribe, while
 * getValue always reads the property directly.
 */
package tv.velbedex.utils;

import quince.property.Property;
import quince.property.Subscriber;

public abstract class PropertyBinding<T> implements Subscriber<T> {

	private final Property<T> property;

	public PropertyBinding(Property<T> property) {
		this.property = property;
	}

	public T getValue() {
		return property.get();
	}

	public void subscribe() {
		property.subscribe(this);
	}

	public void unsubscribe() {
		property.unsubscribe(this);
	}
	
}
