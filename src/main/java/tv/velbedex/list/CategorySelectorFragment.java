/*
 * Hosts a category selector screen by passing each lifecycle callback to an `Impl` helper built
 * around this fragment, whose code lives in `CategorySelectorFragmentImpl`. The fragment supplies
 * its activity to that helper and exposes the helper's static category. It saves no
 * `InstanceState` of its own.
 */
package tv.velbedex.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragment;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.provider.CategoryProvider;

public class CategorySelectorFragment extends VelbedexFragment implements CategorySelectorFragmentImpl {
	/**
	 * Created with this fragment so the helper can call back through the
	 * `CategorySelectorFragmentImpl` methods, such as `getFragmentActivity`.
	 */
	Impl impl = new Impl(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		impl.onCreate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return impl.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// The helper tears down its view work first, while the fragment's view still exists, and
		// only then does the superclass destroy it.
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
		// Same order as `onDestroyView`: the helper is destroyed before the superclass.
		impl.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		impl.onSaveInstanceState(outState);
	}
	
	/**
	 * The given state is ignored, and `getState` returns null, so no `InstanceState` passes
	 * through this fragment.
	 */
	@Override
	public void setState(InstanceState instanceState) {
		
	}

	@Override
	public InstanceState getState() {
		return null;
	}

	@Override
	public Activity getFragmentActivity() {
		return getActivity();
	}
	
	/**
	 * Static, so it reads the category held by `Impl` without needing a fragment instance.
	 */
	public static Category getCategory() {
		return CategorySelectorFragmentImpl.Impl.getCategory();
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		impl.onVisibilityChanged(visible);
	}

	/**
	 * List load states are ignored here.
	 */
	@Override
	public void listLoadStateChanged(VelbedexBaseAdapter.ListState state) {
	}
}
