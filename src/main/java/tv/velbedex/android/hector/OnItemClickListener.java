/*
 * Callback that receives the data item of a clicked list row.
 */
package tv.velbedex.android.hector;

public interface OnItemClickListener<T> {
    void onItemClicked(T item);
}
