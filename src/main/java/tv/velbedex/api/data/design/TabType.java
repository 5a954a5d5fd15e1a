/*
 * Known tab kinds; from maps a name with no exact, case-sensitive match to unknown instead of
 * throwing.
 */
package tv.velbedex.api.data.design;

public enum TabType {

    videos, about, upcoming, channels, unknown;

    public static TabType from(String name) {
        TabType result;
        try {
            result = TabType.valueOf(name);
        } catch (IllegalArgumentException e) {
            result = unknown;
        }
        return result;
    }

}
