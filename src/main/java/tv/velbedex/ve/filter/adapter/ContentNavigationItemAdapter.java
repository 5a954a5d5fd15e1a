/*
 * Binds a list of ContentNavigationItem objects to views by showing each item's displayNameId as
 * text. It hands two layout resources to FilterBaseAdapter, which supplies the one to inflate as
 * resource.
 */
package tv.velbedex.ve.filter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tv.velbedex.ve.R;
import tv.velbedex.ve.filter.ContentNavigationItem;

public class ContentNavigationItemAdapter extends FilterBaseAdapter<ContentNavigationItem> {

	public ContentNavigationItemAdapter(Context context, List<ContentNavigationItem> itemList) {
		super(context, itemList, R.layout.ve_filter_spinner_item_view, R.layout.ve_filter_dropdown_item_view);
	}
	
	@Override
	protected View createViewFromResource(int position, View convertView, ViewGroup parent,
			int resource) {
		View view;
		TextView tv;

		ContentNavigationItem item = itemList.get(position);

        // A row is inflated only when no recycled view is given. Its text1 TextView is cached as
        // the view's tag, so a reused view skips findViewById.
        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
            tv = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(tv);
        } else {
            view = convertView;
            tv = (TextView) view.getTag();
        }

        // The text is set on both paths, so a recycled row never keeps the label of an earlier
        // item.
        tv.setText(item.displayNameId);
		
		return view;
	}
}
