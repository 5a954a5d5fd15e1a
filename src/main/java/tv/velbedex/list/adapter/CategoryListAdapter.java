/*
 * Shows categories as icon-and-name rows and tracks one selected position. On non-phone interfaces
 * each row gets this adapter as its touch listener. A press highlights the row and records it in a
 * list of touched views. A release counts as a click only when that row is the sole touched view;
 * the selected position then moves to it and the listener is told. Leaving the row's bounds, a
 * cancel or an outside event drops the highlight, and a set initial category reselects its
 * position on every data change.
 */
package tv.velbedex.list.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.HWDep.UserInterface;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.list.Category;
import tv.velbedex.velbedex.R;

public class CategoryListAdapter extends VelbedexBaseAdapter<Category, View> implements OnTouchListener {

	/**
	 * Receives the category whose row was released as a click.
	 */
	public interface OnCategoryClickedListener {
		void onCategoryClicked(Category category);
	}

	/**
	 * Position of the highlighted row; it becomes -1 when queryItemPositionFromCategory finds no
	 * match.
	 */
	private int selectedItem = 0;
	private OnCategoryClickedListener categoryChangeListener;
	/**
	 * When non-null, notifyDataSetChanged moves the selection to this category's position on each
	 * call.
	 */
	private Category initialCategory;

    /**
     * Views pressed and not yet released or cancelled. Like selectedBackground it is created only
     * off phone, which is also the only case where rows get this touch listener, so the touch
     * handlers never see it null.
     */
    private LinkedList<View> touchedList;
    private Drawable selectedBackground;

	public CategoryListAdapter(Context context, VelbedexBaseAdapter.ListStateCallback listStateCallback, OnCategoryClickedListener aCategoryChangeListener) {
		super(context, listStateCallback);
		categoryChangeListener = aCategoryChangeListener;
		if (HWDep.getUserInterface() != UserInterface.Phone) {
		    touchedList = new LinkedList<View>();
		    selectedBackground = context.getResources().getDrawable(R.drawable.bg_bite_selection);
		}
	}

	@Override
	protected View createView(int position, Category item, View recycledView, ViewGroup parent) {
		View view = convertView(recycledView, parent, item);
		
		if (HWDep.getUserInterface() != UserInterface.Phone) {
		    view.setOnTouchListener(this);
		}
		
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		iconView.setImageResource(item.iconRes);
		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(item.name);
		// The tag carries the Category so the touch handlers can recover it from the view alone.
		view.setTag(item);
		
		if (HWDep.getUserInterface() != UserInterface.Phone) {
		    // Highlight the selected position and clear the background otherwise, so a view reused
		    // for another position does not keep an old highlight.
		    if (position == selectedItem) {
		        view.setBackgroundDrawable(selectedBackground);
	        } else {
	            view.setBackgroundDrawable(null);
	        }
		}

		return view;
	}

	@Override
	protected int getLayoutResId(Category item) {
		return R.layout.categorylist_item;
	}

	public int getSelectedItem() {
		return selectedItem;
	}
	
	public void setSelectedItem(int position) {
	    selectedItem = position;
	}
	
	public void setInitialCategory(Category category) {
	    initialCategory = category;
	}
	
	/**
	 * Linear scan of the committed items using Category.equals; returns -1 when no item matches.
	 */
	private int queryItemPositionFromCategory(Category category) {
	    for (int i = 0; i < dataset.getCommittedSize(); i++) {
            if (category.equals(dataset.getItem(i))) {
                return i;
            }
        }
	    
	    return -1;
	}
	
	/**
	 * Linear scan matching ids; returns null when none matches, and categoryId must not be null
	 * since equals is called on it.
	 */
	public Category findCategoryById(String categoryId) {
	    for (int i = 0; i < dataset.getCommittedSize(); i++) {
	        Category category = dataset.getItem(i);
	        if (categoryId.equals(category.id)) {
	            return category;
	        }
	    }
	    
	    return null;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Runs before the base refresh so rows are redrawn with the restored selection.
		if (initialCategory != null) {
			setSelectedItem(queryItemPositionFromCategory(initialCategory));
		}
		super.notifyDataSetChanged();
	}

	private void cancelSelection(View view) {
	    // LinkedList.remove drops a single occurrence, so a view added twice stays in the list and
	    // keeps its highlight through the check below, as does the view standing for the selected
	    // item.
	    touchedList.remove(view);
	    if (selectedItem == -1 ||
	            (!view.getTag().toString().equals(dataset.getItem(selectedItem).id) && !touchedList.contains(view))) {
	        view.setBackgroundDrawable(null);
	    }
	}
	
	private void selectNew(View view) {
	    // Highlight at once on press; the highlight is removed only through cancelSelection.
	    view.setBackgroundDrawable(selectedBackground);	    
	    touchedList.add(view);
	}
	
	private void initiateAsClicked(View view) {
	    // Refresh first: with an initial category set this resets selectedItem from it, and the
	    // assignment below then overrides that with the clicked position.
	    notifyDataSetChanged();
	    Category selectedCategory = (Category) view.getTag();
	    selectedItem = queryItemPositionFromCategory(selectedCategory);
	    
	    if (categoryChangeListener != null) {
	        categoryChangeListener.onCategoryClicked(selectedCategory);
	    }
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
	    boolean isClickInitiateNeeded = false;	    
	    	    
	    switch (event.getActionMasked()) {    
	        case MotionEvent.ACTION_DOWN:  // a finger touched the screen
	            ULog.d("Category", "DOWN " + view.hashCode());	           
	            selectNew(view);               
	            break;            
	            
	        case MotionEvent.ACTION_UP:  // a finger left the screen	            
	            ULog.d("Category", "UP " + view.hashCode());
	            
	            // only a touch that stayed on this single view counts as a click
	            if (touchedList.size() == 1 && touchedList.get(0) == view) {
	                isClickInitiateNeeded = true;
	            }
	            // Clear the press state before the click is handled, so the touched list no longer
	            // holds this view when initiateAsClicked refreshes.
	            cancelSelection(view);
	        
	            if (isClickInitiateNeeded) {
	                initiateAsClicked(view);
	            }    

	            break;
	            
	        case MotionEvent.ACTION_MOVE:  // a finger moved on the screen
    	        // Event coordinates are relative to the view, so a value below 0 or past the width
    	        // or height means the finger left the row; for example x = -3 on a 200-pixel-wide
    	        // row cancels the press.
    	        if (event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0 || event.getY() > view.getHeight()) {
    	            if (touchedList.contains(view)) {
    	                ULog.d("Category", "MOVE OUTSIDE " + view.hashCode());
    	            }
    	            cancelSelection(view);
    	        } else {
    	            // Moving back inside only logs and does not restore the press, so a finger
    	            // dragged out and back cannot produce a click on release.
    	            if (!touchedList.contains(view)) {
    	                ULog.d("Category", "MOVE INSIDE " + view.hashCode());
    	            }
    	        }
    	        break;

            case MotionEvent.ACTION_CANCEL:
                ULog.d("Category", "CANCEL " + view.hashCode());
                cancelSelection(view);
                break;

            case MotionEvent.ACTION_OUTSIDE:
                ULog.d("Category", "OUTSIDE " + view.hashCode());
                cancelSelection(view);
                break;

            default:
                break;
	    }
	    
		// Returning true consumes every event, including ACTION_DOWN, so Android keeps delivering
		// this gesture's move, up and cancel events to the listener.
		return true;
	}
}
