/*
 * Binds CheckableTypeFilterItem objects to CheckedTextView rows that show each item's filter text,
 * checked state and enabled state. There is one layout, and the same row recycling scheme as the
 * other filter adapters.
 */
package tv.velbedex.ve.filter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

import tv.velbedex.ve.R;
import tv.velbedex.ve.filter.CheckableTypeFilterItem;

public class TypeFilterListAdapter extends FilterBaseAdapter<CheckableTypeFilterItem> {

	public TypeFilterListAdapter(Context context, List<CheckableTypeFilterItem> itemList) {
		// Only one layout resource is given here; the second layout argument is 0.
		super(context, itemList, R.layout.ve_type_filter_list_item_view, 0);
	}
	
	@Override
	protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		CheckedTextView ctv;

        // The CheckedTextView is cached in the view's tag, so only newly inflated rows pay for
        // findViewById.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
            ctv = (CheckedTextView) view.findViewById(android.R.id.text1);
            view.setTag(ctv);
        } else {
            view = convertView;
            ctv = (CheckedTextView) view.getTag();
        }

        CheckableTypeFilterItem item = itemList.get(position);
        
        // Text, checked state and enabled state are all set again on every call, because a
        // recycled view still carries the previous item's state.
        ctv.setText(item.typeFilter.text);
        ctv.setChecked(item.isChecked());
        ctv.setEnabled(item.isEnabled());
        
		return view;
	}
}
