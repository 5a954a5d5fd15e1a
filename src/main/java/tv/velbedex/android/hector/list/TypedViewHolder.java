/*
 * Base RecyclerView holder that inflates its own layout, remembers the item passed to bind and
 * reports that item to an optional click listener when the row is tapped.
 */
package tv.velbedex.android.hector.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.annotation.Nullable;

import tv.velbedex.android.hector.OnItemClickListener;

public abstract class TypedViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final OnItemClickListener<T> clickListener;
    private T data;

    public TypedViewHolder(int layoutId, ViewGroup container, @Nullable OnItemClickListener<T> clickListener) {
        super(inflateView(layoutId, container));
        this.clickListener = clickListener;
        // The holder registers itself as the row's click handler only when a listener is given.
        if (clickListener != null) {
            itemView.setOnClickListener(this);
        }
    }

    private static View inflateView(int layoutId, ViewGroup container) {
        // The container supplies layout params but the view is not attached, because RecyclerView
        // attaches it itself.
        return LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
    }

    public void bind(T data) {
        // Subclasses that override bind need to call it, or clicks report a stale or null item.
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        clickListener.onItemClicked(data);
    }
}
