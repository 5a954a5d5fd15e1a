package tv.velbedex.ve.contentlist;

/**
 * This interface can be used for refresh the content of a fragment.
 */
public interface Reloadable {
    /**
     * Reloads the fragment's content on demand.
     */
    public void reload();
}
