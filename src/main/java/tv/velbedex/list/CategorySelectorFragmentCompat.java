/*
 * Support-library fragment that hosts the category selector. It gets the event bus injected, then
 * hands each lifecycle callback, visibility change and refresh to a
 * CategorySelectorFragmentImpl.Impl. Impl calls back into it for the activity, the bus and list
 * load notifications. Impl needs onCreate before onCreateView, because the adapter it binds there
 * is built in onCreate. The selected category lives statically in Impl and is read through
 * getCategory.
 */
package tv.velbedex.list;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Bus;

import javax.inject.Inject;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragmentCompat;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.velbedex.DI;

public class CategorySelectorFragmentCompat extends VelbedexFragmentCompat implements CategorySelectorFragmentImpl {
    
    private PhoneListFragmentBase.OnListFragmentChangedListener mListFragmentChangedListener;
	CategorySelectorFragmentImpl.Impl impl;
	
	@Inject Bus bus;
	
	public CategorySelectorFragmentCompat() {
		// Injecting at construction sets bus before any lifecycle callback can reach postOnBus.
		DI.getComponent().inject(this);
		
		impl = new CategorySelectorFragmentImpl.Impl(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		impl.onCreate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return impl.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Impl shuts down its state manager and records the selection while the view still exists,
		// before the superclass tears it down.
		impl.onDestroyView();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		impl.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		impl.onResume();
	}

	@Override
	public void onDestroy() {
		// Impl destroys and drops its adapter before the superclass finishes destruction.
		impl.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		impl.onSaveInstanceState(outState);
	}

	@Override
	public void setState(InstanceState state) {
		
	}

	@Override
	public InstanceState getState() {
		return null;
	}

	public static CategorySelectorFragmentCompat createInstance() {
		return new CategorySelectorFragmentCompat();
	}

	@Override
	public FragmentActivity getFragmentActivity() {
		return getActivity();
	}

	public void refresh() {
		impl.refresh();
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
		impl.onVisibilityChanged(isVisible);
	}
	
    public void setListFragmentListener(PhoneListFragmentBase.OnListFragmentChangedListener listener) {
        mListFragmentChangedListener = listener;
    }
    
    @Override
    public void listLoadStateChanged(VelbedexBaseAdapter.ListState state) {
        // Every state change, not only a finished load, is reported as onListLoadFinished, and
        // only when a listener has been set.
        if (mListFragmentChangedListener != null) {
            mListFragmentChangedListener.onListLoadFinished(this);
        }
    }
    
    public boolean isLoading() {
        return impl.isLoading();
    }

	/**
	 * Static, so it returns the last clicked category, which all selector instances share.
	 */
	public static Category getCategory() {
		return CategorySelectorFragmentImpl.Impl.getCategory();
	}

	@Override
	public void postOnBus(Object object) {
		bus.post(object);
	}
	
}
