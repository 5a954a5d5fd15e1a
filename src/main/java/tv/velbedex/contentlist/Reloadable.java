/*
 * Contract for anything whose data can be loaded again on request.
 */
package tv.velbedex.contentlist;

public interface Reloadable {
    void reload();
}
