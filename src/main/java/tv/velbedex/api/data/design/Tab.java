/*
 * Serializable value for one tab, holding its TabType and whether it is the default tab; equality
 * and hash use both fields.
 */
package tv.velbedex.api.data.design;

import java.io.Serializable;

import javax.annotation.Nullable;

public class Tab implements Serializable {

    public final TabType name;
    public final boolean isDefault;

    public Tab(final TabType name, final boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Tab tab = (Tab) o;

        // TabType is an enum, so comparing name with == is enough.
        return isDefault == tab.isDefault && name == tab.name;

    }

    @Override
    public int hashCode() {
        // name must be non-null here, while equals accepts a null name through ==.
        int result = name.hashCode();
        result = 31 * result + (isDefault ? 1 : 0);
        return result;
    }

    @Override public String toString() {
        return "Tab{" +
                "name=" + name +
                ", isDefault=" + isDefault +
                '}';
    }
}
