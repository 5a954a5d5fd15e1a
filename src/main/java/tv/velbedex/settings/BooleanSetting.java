/*
 * Wraps a Setting<Boolean> so callers read and write a primitive boolean; each call passes
 * straight through to it.
 */
package tv.velbedex.settings;

/**
 * A Setting of a plain boolean.
 */
public class BooleanSetting {

    private final Setting<Boolean> setting;

    BooleanSetting(Setting<Boolean> setting) {
        this.setting = setting;
    }

    public boolean get() {
        return setting.get();
    }

    public void set(boolean value) {
        setting.set(value);
    }

    public void unset() {
        setting.unset();
    }
}
