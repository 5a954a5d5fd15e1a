/*
 * Shows each checkable type filter as a CheckedTextView row whose text, check mark and enabled
 * flag follow the item. Rows are recycled: the CheckedTextView is looked up once at inflation and
 * kept in the view's tag.
 */
package tv.velbedex.filter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

import tv.velbedex.filter.CheckableTypeFilterItem;
import tv.velbedex.velbedex.R;

public class TypeFilterListAdapter extends FilterBaseAdapter<CheckableTypeFilterItem> {

    public TypeFilterListAdapter(Context context, List<CheckableTypeFilterItem> items) {
        // The second layout argument is 0, so only the list row layout is supplied here.
        super(context, items, R.layout.ve_type_filter_list_item_view, 0);
    }

    @Override
    protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        CheckedTextView ctv;

        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            ctv = (CheckedTextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(ctv);
        } else {
            ctv = (CheckedTextView) convertView.getTag();
        }

        CheckableTypeFilterItem item = itemList.get(position);
        // Text, checked and enabled state are all set on every bind, recycled rows included, so a
        // reused row never keeps the previous item's check mark or enabled state.
        ctv.setText(item.typeFilter.text);
        ctv.setChecked(item.isChecked());
        ctv.setEnabled(item.isEnabled());

        return convertView;
    }
}
