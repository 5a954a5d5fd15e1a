/*
 * Exposes a fixed list as a BaseAdapter whose item ids are its positions. getView and
 * getDropDownView both go to one abstract factory method, passing either the row or the drop-down
 * layout resource, so a subclass builds both kinds of row in one place with the shared inflater.
 */
package tv.velbedex.filter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a fixed item list; rows and drop-down rows are built by subclasses from their own
 * layout resource.
 */
public abstract class FilterBaseAdapter<T> extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected final List<T> itemList;
    private final int resource;
    private final int dropDownResource;

    /**
     * The list is kept as given, not copied, so later changes to it show up in getCount and
     * getItem.
     */
    public FilterBaseAdapter(Context context, List<T> itemList, int resource, int dropDownResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemList = itemList;
        this.resource = resource;
        this.dropDownResource = dropDownResource;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public T getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when items are added to or removed from the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    protected abstract View createViewFromResource(int position, View convertView, ViewGroup parent, int resource);
}
