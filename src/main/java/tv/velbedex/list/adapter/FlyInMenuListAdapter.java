/*
 * Feeds the fly-in navigation menu, whose entries mix fixed menu items and content categories:
 * each is a Result whose success side is a Category and whose failure side is a StaticMenuItem.
 * Static items are expected at the front, and the first one doubles as the login entry, which is
 * rewritten on every login state change and then gets the profile layout. setParameters must run
 * first, since it stores the data set, measures the static prefix and starts listening to login
 * changes; destroy stops listening.
 */
package tv.velbedex.list.adapter;

import static tv.velbedex.list.StaticMenuItem.StaticMenuElementTypes.LoggedInUser;
import static tv.velbedex.list.StaticMenuItem.StaticMenuElementTypes.Login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumSet;

import tv.velbedex.list.Category;
import tv.velbedex.list.StaticMenuItem;
import tv.velbedex.list.StaticMenuItem.StaticMenuElementTypes;
import tv.velbedex.list.dataset.DataSet;
import tv.velbedex.list.provider.GatewayProvider;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.utils.Result;

public class FlyInMenuListAdapter extends VelbedexBaseAdapter<Result<StaticMenuItem, Category>, View> implements VelbedexSession.ProfilePictureListener, LoginState.LoginStateListener {
	/** Category view type */
	private static final int VIEW_TYPE_NORMAL = 0;
	/** Profile view type */
	private static final int VIEW_TYPE_PROFILE = 1;

	/** Menu element types of the login item */
	private final EnumSet<StaticMenuElementTypes> loginElementTypes = EnumSet.of(LoggedInUser, Login);

	/** Login state */
	private final LoginState loginState = DI.getComponent().loginState();
	/** Number of static menu items */
	private int staticItemsOffset = 0;
	/** Position of selected item */
	private int selectedItem = 0;
	/**
	 * When set, each notifyDataSetChanged re-derives selectedItem from this category's position
	 * among the committed entries.
	 */
	private Category initialCategory;
	/** The MenuItem where the login data is stored */
	private StaticMenuItem loginMenuitem;
	
	private VelbedexSession session = application.getSession();
	private Resources res = application.getResources();

	public FlyInMenuListAdapter(final Context context, final ListStateCallback listStateCallback) {
		super(context, listStateCallback);
	}

	/**
	 * Picks one of three bindings: a Category row, a login entry (LoggedInUser or Login) with
	 * picture and title, or any other static item with icon, title and optional separator.
	 */
	@Override
	protected View createView(final int position, final Result<StaticMenuItem, Category> item, final View convertView, final ViewGroup parent) {
		View createdView = convertView(convertView, parent, item);
		if (item.isSuccess()) {
			createCategoryView(createdView, item);
		} else if (loginElementTypes.contains(item.getError().getType())) {
			createLoggedInMenuItemView(createdView, item.getError());
		} else {
			createStaticMenuItemView(createdView, item.getError());
		}

		return createdView;
	}

	/**
	 * Create a category view
	 * 
	 * @param view
	 * @param item
	 */
	private void createCategoryView(final View view, final Result<StaticMenuItem, Category> item) {
		TextView categoryNameView = (TextView) view.findViewById(R.id.name);

		final Category category = item.getSuccess();
		updateNameView(categoryNameView, category.name, res.getDrawable(category.iconRes));
		updateSeparator(view, false);
		view.setTag(category);
	}

	/**
	 * Create a view for menu button type menu items.
	 * 
	 * @param view
	 * @param menuItem
	 */
	private void createStaticMenuItemView(final View view, final StaticMenuItem menuItem) {
		TextView menuItemNameView = (TextView) view.findViewById(R.id.name);

		updateNameView(menuItemNameView, menuItem.getTitle(), menuItem.getIcon());
		updateSeparator(view, menuItem.isNeedsSeparator());
		view.setTag(menuItem);
	}

	/**
	 * Create a view for a personalized menu type item. This is the logged in or not logged in state
	 * 
	 * @param view
	 * @param menuItem 
	 */
	private void createLoggedInMenuItemView(final View view, final StaticMenuItem menuItem) {
		ImageView imageView = (ImageView) view.findViewById(R.id.profile_picture);
		TextView titleView = (TextView) view.findViewById(R.id.name);

		// The icon goes into the separate profile ImageView rather than beside the text, so the
		// name view gets no compound drawable.
		updateNameView(titleView, menuItem.getTitle(), null);
		imageView.setImageDrawable(menuItem.getIcon());
		view.setTag(menuItem);
	}

	/**
	 * Updates the separator. It does not exist on every layout.
	 * 
	 * @param view
	 * @param create
	 */
	private void updateSeparator(final View view, final boolean create) {
		View separatorView = view.findViewById(R.id.separator);
		if (separatorView != null) {
			separatorView.setVisibility(create ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Update the main text view. If an icon is available it will be placed before the text view's text.
	 * 
	 * @param view
	 * @param title
	 * @param drawable
	 */
	private void updateNameView(final TextView view, final String title, final Drawable drawable) {
		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		view.setText(title);
	}

	private boolean isProfileMenuItem(final StaticMenuItem item) {
		return loginElementTypes.contains(item.getType());
	}

	/**
	 * Must agree with getLayoutResId: login entries get VIEW_TYPE_PROFILE and the profile layout,
	 * everything else the normal type and layout, so a recycled view is only reused for a row of
	 * the same layout.
	 */
	@Override
	public int getItemViewType(final int position) {
		final Result<StaticMenuItem, Category> item = dataset.getItem(position);

		return item.isFailure() && isProfileMenuItem(item.getError()) ? VIEW_TYPE_PROFILE : VIEW_TYPE_NORMAL;
	}

	@Override
	protected int getLayoutResId(final Result<StaticMenuItem, Category> item) {
		return item.isFailure() && isProfileMenuItem(item.getError()) ? R.layout.category_list_item_profile
				: R.layout.categorylist_item;
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(final int selectedItem) {
		this.selectedItem = selectedItem;
	}

	public void setInitialCategory(final Category initialCategory) {
		this.initialCategory = initialCategory;
	}

	/**
	 * Scans only committed entries and returns -1 when the category is absent, which
	 * notifyDataSetChanged then stores as the selection.
	 */
	protected int queryItemPositionFromCategory(final Category initialCategory) {
		for (int i = 0; i < dataset.getCommittedSize(); i++) {
			final Result<StaticMenuItem, Category> item = dataset.getItem(i);
			if (item.isSuccess() && initialCategory.equals(item.getSuccess())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null when no loaded category has this id. The id must be non-null.
	 */
	public Category findCategoryById(final String categoryId) {
		// Unlike queryItemPositionFromCategory, this walks the full size of the data set, not just
		// its committed part, and skips static entries.
		for (int i = 0; i < dataset.getSize(); i++) {
			final Result<StaticMenuItem, Category> item = dataset.getItem(i); 
			if (item.isSuccess()) {
				Category category = item.getSuccess();
				if (categoryId.equals(category.id)) {
					return category;
				}
			}
		}

		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recompute the selection first so selectedItem matches the initial category's current
		// position before the views are redrawn.
		if (initialCategory != null) {
			setSelectedItem(queryItemPositionFromCategory(initialCategory));
		}
		super.notifyDataSetChanged();
	}

	/**
	 * @return the initial category
	 */
	protected Category getInitialCategory() {
		return initialCategory;
	}

	/**
	 * Refreshes the static prefix length, then reads the entry right after it; e.g. entries
	 * [login, settings, News, Sports] give an offset of 2 and return News.
	 */
	public Category getFirstCategoryItem() {
		measureStaticMenuItemOffset();
		return getItem(staticItemsOffset).getSuccess();
	}

	@Override
	public void destroy() {
		loginState.removeListener(this);
		super.destroy();
	}

	@Override
	public void setParameters(final GatewayProvider<Result<StaticMenuItem, Category>> provider, final DataSet<Result<StaticMenuItem, Category>> dataset) {
		super.setParameters(provider, dataset);
		// The offset depends on the data set just stored, and the login listener is only added
		// once that data set is in place, because onLoginStateChanged reads it.
		measureStaticMenuItemOffset();

		loginState.addListener(this);
	}

	/**
	 * Counts consecutive failure entries from index 0 and stops at the first category; a menu
	 * without categories counts every entry.
	 */
	private void measureStaticMenuItemOffset() {
		staticItemsOffset = 0;
		for (int i = 0; i < dataset.getSize() && dataset.getItem(i).isFailure(); ++i) {
			++staticItemsOffset;
		}
	}

	@Override
	public void onLoginStateChanged(final boolean isLoggedIn, final RemoteUser user) {
		// Only the first entry is treated as the login item, and only if it is a static item; an
		// empty data set or a leading category is ignored.
		if (dataset.getSize() > 0) {
			Result<StaticMenuItem, Category> result = dataset.getItem(0); 	
			if (result.isFailure()) {
				StaticMenuItem item = result.getError();
				// Kept so onProfilePictureAvailable can later swap in the downloaded picture.
				loginMenuitem = item;
				if (isLoggedIn) {
					item.setType(LoggedInUser);
					// The session gets this adapter as listener, so a picture loaded later arrives
					// through onProfilePictureAvailable.
					item.setIcon(res, session.loadProfilePicture(this));
					item.setTitle(session.getUsername());
					notifyDataSetChanged();
				} else {
					item.setType(Login);
					item.setIcon(res.getDrawable(R.drawable.navigation_profile_image_default_selector));
					item.setTitle(res.getString(R.string.login_title));
					notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void notifyAdapterChanged() {
		// Re-measure so staticItemsOffset reflects the changed data set before the superclass
		// notification goes out.
		measureStaticMenuItemOffset();
		super.notifyAdapterChanged();
	}

	@Override
	public void onProfilePictureAvailable(final Bitmap bitmap) {		
		 // The picture is applied only while the entry is still in the logged-in state, so a
		 // bitmap arriving after logout does not replace the default login icon.
		 if (loginMenuitem.getType() == LoggedInUser) {
			// The icon change and refresh are posted to the UI thread, whichever thread delivers
			// the bitmap.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginMenuitem.setIcon(res, bitmap);
					notifyDataSetChanged();
				}
			});
		}
	}
}
