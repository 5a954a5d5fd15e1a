/*
 * Binds each content navigation item to a single text view in a spinner, with one layout for the
 * closed spinner and another for drop-down rows. Each row's TextView is found once, when the row
 * is inflated, and kept in the row's tag so recycled rows skip the lookup.
 */
package tv.velbedex.filter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tv.velbedex.filter.ContentNavigationItem;
import tv.velbedex.velbedex.R;

public class ContentNavigationItemAdapter extends FilterBaseAdapter<ContentNavigationItem> {

    public ContentNavigationItemAdapter(Context context, List<ContentNavigationItem> items) {
        // Both layouts must contain a TextView with id android.R.id.text1, because
        // createViewFromResource looks the label up there whichever resource it is given.
        super(context, items, R.layout.ve_filter_spinner_item_view, R.layout.ve_filter_dropdown_item_view);
    }

    @Override
    protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        TextView tv;

        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            tv = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(tv);
        } else {
            tv = (TextView) convertView.getTag();
        }

        tv.setText(itemList.get(position).displayNameId);

        return convertView;
    }
}
