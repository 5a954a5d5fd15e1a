/*
 * Binds channel entries to UstreamerItemView rows, inflating every row from the same
 * listitem_ustreamer layout whatever the item.
 */
package tv.velbedex.list.adapter;

import android.content.Context;

import tv.velbedex.list.dataset.Ustreamer;
import tv.velbedex.list.view.UstreamerItemView;
import tv.velbedex.velbedex.R;

public class UstreamersAdapter extends ItemViewAdapter<Ustreamer, UstreamerItemView> {

	public UstreamersAdapter(Context context, VelbedexBaseAdapter.ListStateCallback listStateCallback) {
		super(context, listStateCallback);
	}

	@Override
	protected int getLayoutResId(Ustreamer item) {
		return R.layout.listitem_ustreamer;
	}

}
