package tv.velbedex.contentlist.viewholder;

import android.view.ViewGroup;

import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.velbedex.R;

/**
 * Trailing row shown while more items load; it binds no item and takes no clicks.
 */
public class LoadingViewHolder extends TypedViewHolder<DisplayedContent> {

    public LoadingViewHolder(ViewGroup viewGroup) {
        super(R.layout.ve_loading_item, viewGroup, null);
    }
}
