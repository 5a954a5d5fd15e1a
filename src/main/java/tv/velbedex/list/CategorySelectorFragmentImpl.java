/*
 * Shared logic for a category menu fragment: Impl builds a FlyInMenuListAdapter over a
 * CategoryProvider and DataSet and binds it to a list. It routes clicks either to a category
 * change or to a static menu action such as login, and reports load states to a ListStateManager
 * and the host. The host supplies the activity, bus and retention through the interface methods.
 * Calls must run in the order onCreate, onCreateView, onResume, because later steps use the
 * adapter and the listener set up by earlier ones. The chosen category is static and shared by all
 * instances.
 */
package tv.velbedex.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.list.adapter.FlyInMenuListAdapter;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.dataset.DataSet;
import tv.velbedex.list.provider.CategoryProvider;
import tv.velbedex.list.utils.ListStateManager;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.UFragPagerAdapter;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.helper.FlyInMenuHandler;
import tv.velbedex.velbedex.settings.SettingsFragment;
import tv.velbedex.utils.Result;

public interface CategorySelectorFragmentImpl extends UFragPagerAdapter.OnVisibilityChangedListener {
	public final static class Impl implements AdapterView.OnItemClickListener, VelbedexBaseAdapter.ListStateCallback {

		private final static Logger logger = LoggerFactory.getLogger(CategorySelectorFragmentImpl.class);
		private final static String SELECTION_KEY = "selection";
		private static final String DEFAULT_CATEGORY_ID = "all";

		/**
		 * Static, so the chosen category outlives fragment instances and seeds each new adapter in
		 * onCreate.
		 */
		private static Category category = Category.DEFAULT_CATEGORY;
		private final CategorySelectorFragmentImpl selectorFragment;
		
        /**
         * Previous list state, kept so onListStateChanged can detect recovery from NETWORK_ERROR.
         */
        private VelbedexBaseAdapter.ListState listState;

		private FlyInMenuListAdapter adapter = null;
		/**
		 * Selection captured in onDestroyView, used by onSaveInstanceState when the adapter is
		 * already gone.
		 */
		private int selectedItem;
		private ListStateManager stateManager;
		private boolean isLoading = true;

		
		public static Category getCategory() {
			return category;
		}

		CategoryProvider provider = null;
		DataSet<Result<StaticMenuItem, Category>> dataset = null;
		private OnCategoryChangeListener onCategoryChangeListener;
        
		Impl(CategorySelectorFragmentImpl categorySelectorFragment) {
			this.selectorFragment = categorySelectorFragment;
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.categorylist, null, false);

			final ListView listView = (ListView)fl.findViewById(R.id.lista);
			// The same layout is added as both header and footer, so adapter rows sit one position
			// below their list positions.
			listView.addHeaderView(inflater.inflate(R.layout.categorylist_header_item, null));
			listView.addFooterView(inflater.inflate(R.layout.categorylist_header_item, null));

			final View loadingView = fl.findViewById(R.id.loading_indicator);
			final View emptyView = fl.findViewById(R.id.empty_indicator);
			final View errorView = fl.findViewById(R.id.error_indicator);
			final Button btnRetry = (Button) fl.findViewById(R.id.btn_retry);

			// The state manager and the list share the adapter built in onCreate, which must
			// therefore already have run.
			stateManager = new ListStateManager(loadingView, emptyView, errorView);
			stateManager.setAdapter(adapter);
			listView.setAdapter(adapter);

			// Click handling is wired only when the host is the support fragment.
			if (selectorFragment instanceof CategorySelectorFragmentCompat) {
			    listView.setOnItemClickListener(this);
			}
			
			btnRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refresh();
				}
			});

			if (savedInstanceState != null) {
				// Restores the selection written by onSaveInstanceState under SELECTION_KEY.
				int selectedItem = savedInstanceState.getInt(SELECTION_KEY);
				adapter.setSelectedItem(selectedItem);
			}
			
			return fl;
		}

		public void onDestroyView() {
			stateManager.shutdown();
			selectedItem = adapter.getSelectedItem();
		}
		
		public void onDestroy() {
			adapter.destroy();
			adapter = null;
		}

		/**
		 * Relies on onResume having set onCategoryChangeListener.
		 */
		public void onCategoryClicked(Category category) {
			Impl.category = category;
			onCategoryChangeListener.onCategoryChanged(category);
		}

		public void onStaticMenuItemClicked(final StaticMenuItem item) {
		    final Context ctx = selectorFragment.getFragmentActivity();
			final VelbedexApp app = (VelbedexApp) ctx.getApplicationContext();
			
			switch (item.getType()) {
			case Login:
				// Phone UIs get a full login activity; other UIs get the login fragment with no
				// message.
				if (HWDep.getUserInterface().equals(HWDep.UserInterface.Phone)) {
				    ctx.startActivity(PhoneLogin.createIntent(ctx));
				} else {
                    LoginFragment.showInstance(selectorFragment.getFragmentActivity().getSupportFragmentManager(), null);
				}
				break;
			case MyVideos:
				final Intent intent = app.getActivityDispatchTable().selectMyVideosScreen();
                // The dispatch table can answer with a show-login action when the user must sign
                // in first; that case shows the login fragment with an explanatory message instead
                // of starting the intent.
                if ("android.intent.action.show_login_fragment".equals(intent.getAction())) {
                	
                    LoginFragment.showInstance(
                    		selectorFragment.getFragmentActivity().getSupportFragmentManager(),
                    		ctx.getResources().getString(R.string.tbl_logindlg_usermessage_sign_in_to_see_my_videos));
                }
                else {
                    ctx.startActivity(intent);
                }
			    break;
			case LoggedInUser:
                ctx.startActivity(app.getActivityDispatchTable().selectSettingsScreen(ctx, SettingsFragment.SettingsScreen.Account));
			    break;
			case GoLive:
			    ctx.startActivity(app.getActivityDispatchTable().selectBroadcastScreen());
			    break;
			}
		}

		@Override
		public void onListStateChanged(VelbedexBaseAdapter.ListState state) {
			// Any reported state, error included, ends the loading phase that refresh and
			// construction begin.
			isLoading = false;
			
			if (listState == VelbedexBaseAdapter.ListState.NETWORK_ERROR && state != VelbedexBaseAdapter.ListState.NETWORK_ERROR) {
				// this means we are retrying our default category that failed
				adapter.setInitialCategory(Category.DEFAULT_CATEGORY);
			}
			
			// Only once the whole list has loaded is it searched for a default category.
			if (state == VelbedexBaseAdapter.ListState.ENDOFLIST) {
				findDefaultCategory();
			}
			
			stateManager.onListStateChanged(state);
			selectorFragment.listLoadStateChanged(state);
			
			// Stored last, so the check above compares against the state before this call.
			listState = state;
		}

		private void findDefaultCategory() {
			
			// Prefers the entry with id "all" and falls back to the first category when it is
			// missing.
			Category defaultCategory = adapter.findCategoryById(DEFAULT_CATEGORY_ID);
			
			if (defaultCategory == null) {
				defaultCategory = adapter.getFirstCategoryItem();
			}
			logger.info("found default category: {}", defaultCategory);
			onCategoryChangeListener.onDefaultCategoryFound(defaultCategory);
			// Overwriting the shared default makes later refreshes and error recovery start from
			// this category.
			Category.DEFAULT_CATEGORY = defaultCategory;
		}

		public void onSaveInstanceState(Bundle outState) {
			if (adapter != null) {
				selectedItem = adapter.getSelectedItem();
			}
			// Without an adapter, the value captured in onDestroyView is saved.
			outState.putInt(SELECTION_KEY, selectedItem);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Dispatch goes by the row view's tag, not by position, so the header offset does not
			// matter. Rows tagged with neither type only trigger the bus message below.
			final Object tag = view.getTag();
			if (tag instanceof Category) {
				onCategoryClicked((Category) tag);
			}

			if (tag instanceof StaticMenuItem) {
				onStaticMenuItemClicked((StaticMenuItem) tag);
			}
			
			// send notification on event bus to close the main menu flyin
			selectorFragment.postOnBus(
					new FlyInMenuHandler.MenuControlMessage(FlyInMenuHandler.MenuControlOptions.HideMainMenu, true));
		}

		public void refresh() {
			// Restarts loading from the current default category, not from the last clicked one.
			adapter.setInitialCategory(Category.DEFAULT_CATEGORY);
			adapter.reset();
			isLoading = true;
		}

		public void onVisibilityChanged(boolean isVisible) {
		    // Only hiding clears the busy flag; becoming visible changes nothing.
		    if (!isVisible) {
		        adapter.setUIBusy(false);
		    }
		}

		public void onPause() {
			// The busy flag is cleared before the adapter pauses.
			adapter.setUIBusy(false);
			adapter.pause();
		}

		public void onResume() {
		    // The host activity must implement OnCategoryChangeListener, or this cast throws.
		    // Setting it on every resume keeps it pointing at the current activity.
		    onCategoryChangeListener = (OnCategoryChangeListener) selectorFragment.getFragmentActivity();
			adapter.resume();
		}

		public void onCreate() {
			// Asks the host to keep this fragment instance across activity re-creation.
			selectorFragment.setRetainInstance(true);
			
			final Context context = selectorFragment.getFragmentActivity().getApplicationContext();
			// The provider and dataset are created once per Impl and reused if onCreate runs
			// again, while the adapter is rebuilt on every call.
			if (provider == null) { 
				provider = new CategoryProvider(context);
			}
			if (dataset == null) {
				dataset = new DataSet<Result<StaticMenuItem, Category>>();
			}
            adapter = new FlyInMenuListAdapter(context, this);
			adapter.setParameters(provider, dataset);
			adapter.setInitialCategory(category);
		}

		public boolean isLoading() {
			return isLoading;
		}
	}

	/**
	 * Implemented by the host activity: one callback for a user's category choice, one for the
	 * default found once the list has fully loaded.
	 */
	interface OnCategoryChangeListener {
		public void onCategoryChanged(final Category category);
		public void onDefaultCategoryFound(final Category category);
	}

    /**
     * Implemented by the hosting fragment, so Impl can reach the bus, retention, load
     * notifications and the activity.
     */
    public abstract void postOnBus(Object object);
	public abstract void setRetainInstance(boolean bRetain);
    public abstract void listLoadStateChanged(VelbedexBaseAdapter.ListState state);
	public abstract FragmentActivity getFragmentActivity();
}
