/*
 * Backs the phone's category list with CategoryResource's constants, read once when the adapter is
 * built. Each row is the platform's one-line text layout, showing the category's name with its
 * icon on the left.
 */
package tv.velbedex.velbedex.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tv.velbedex.velbedex.CategoryResource;

/**
 * The phone's category list: one row per category, name and icon, in the order of
 * CategoryResource, so a row's position is the category's ordinal.
 */
public class PhoneCategoryAdapter extends BaseAdapter {

    private final Context context;
    /**
     * values() lists the constants in declaration order, so index i is the constant whose ordinal
     * is i.
     */
    private final CategoryResource[] categories = CategoryResource.values();

    public PhoneCategoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return categories.length;
    }

    @Override
    public CategoryResource getItem(int position) {
        return categories[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, and so also the category's ordinal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is cast straight to TextView. That works because every row comes from
        // simple_list_item_1, whose root view is a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        CategoryResource category = categories[position];
        row.setText(category.getNameResource());
        // The icon goes on the left at its own size; 0 leaves the other three sides empty.
        row.setCompoundDrawablesWithIntrinsicBounds(category.getIconResource(), 0, 0, 0);
        return row;
    }
}
