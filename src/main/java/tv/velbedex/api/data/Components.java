/*
 * Holds the components endpoint's response: the components a channel offers, a default entry and
 * their settings. When parsed through VelbedexApiClient, each list element goes through the
 * registered ComponentDeserializer.
 */
package tv.velbedex.api.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Components implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms readable after recompiling, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 4102179168150323199L;
    public final List<Component> components;
    /**
     * default is a Java keyword, so the field is _default with its JSON key set explicitly.
     */
    @SerializedName(value = "default")
    public final String _default;
    public final ComponentConfigs configs;

    public Components(List<Component> components, String _default, ComponentConfigs configs) {
        this.components = components;
        this._default = _default;
        this.configs = configs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Components that = (Components) o;

        // components and _default are dereferenced directly, so both must be non-null; configs may
        // be null.
        if (!components.equals(that.components)) return false;
        if (!_default.equals(that._default)) return false;
        return configs != null ? configs.equals(that.configs) : that.configs == null;
    }

    @Override
    public int hashCode() {
        int result = components.hashCode();
        result = 31 * result + _default.hashCode();
        result = 31 * result + (configs != null ? configs.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Components{" +
                "components=" + components +
                ", _default='" + _default + '\'' +
                ", configs=" + configs +
                '}';
    }
}
