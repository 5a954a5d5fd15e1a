/*
 * Builds the navigation menu as one batch: fixed menu entries (the user or login entry, Go Live
 * when the camera is usable, My Videos), followed by channel categories. getMore serves categories
 * from SharedPreferences when the stored copy is under a day old and was saved under the current
 * default locale. Otherwise it asks the gateway with retries, stores the answer, and falls back to
 * the stored copy if the request fails. Fixed entries are carried on the failure side of Result
 * and categories on the success side, which is how only categories get persisted. After a
 * successful batch, the consumed flag makes further calls report NO_MORE_ITEMS until reset.
 */
package tv.velbedex.list.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Serialization;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.gateway.SocialGateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.list.Category;
import tv.velbedex.list.StaticMenuItem;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.utils.Base64;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Success2;

public class CategoryProvider extends GatewayProvider<Result<StaticMenuItem, Category>> implements VelbedexSession.ProfilePictureListener {
    /**
     * Preference key for the epoch-millisecond time the category list was stored; when absent it
     * reads as 0, which fails the freshness check.
     */
    private static final String KEY_CATEGORIES_LIST_CACHE_TIME = "CategoriesListCacheTime";
    /**
     * Preference key for the default locale at save time, stored as Base64 text of the serialized
     * Locale, so a locale change invalidates the cache.
     */
    private static final String KEY_CATEGORIES_LIST_LOCALE = "CategoriesListLocale";
    
    private static final Logger logger = LoggerFactory.getLogger(CategoryProvider.class);
    private static final int MAX_RETRY = 3;
    private static final int RETRY_DELAY = 800;
    /**
     * Entries deeper than this are skipped, so only depth 0 or 1, or no depth field, reach the
     * menu.
     */
    private static final int LIST_DEPTH = 1;
    /**
     * Maps a category urlid to its drawable selector; it is filled once in the static block and
     * only read afterwards.
     */
    private static final HashMap<String, Integer> icons = new HashMap<String, Integer>();
    private static final int ITEM_TYPES_COUNT = 2;
    
    @Inject
    BroadcasterSession session;
    /**
     * Set once a batch has been handed out; it is also read and written under the object's lock in
     * getMore, reset and getCategoriesFromPreferences.
     */
    private volatile boolean consumed = false;

    private final SharedPreferences settings;
    private final Context context;
    private final Resources res;
    private final NetworkChecker networkChecker;
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private final Long ONEDAY = 24 * 60 * 60 * 1000L;
    /**
     * Assigned only on the logged-in branch of addStaticMenuItems; onProfilePictureAvailable later
     * changes its icon.
     */
    private StaticMenuItem loggedInMenuItem;
    
    static {
    	icons.put("24-7-broadcasts", R.drawable.navigation_24_7_icon_selector);
        icons.put("all", R.drawable.navigation_all_icon_selector);
        icons.put("animals", R.drawable.navigation_animals_icon_selector);
        icons.put("entertainment", R.drawable.navigation_entertainment_icon_selector);
        icons.put("gaming", R.drawable.navigation_games_icon_selector);
        icons.put("music", R.drawable.navigation_music_icon_selector);
        icons.put("news", R.drawable.navigation_news_icon_selector);
        icons.put("sports", R.drawable.navigation_sports_icon_selector);
        icons.put("technology", R.drawable.navigation_technology_icon_selector);
        icons.put("how-to", R.drawable.navigation_education_icon_selector);
        icons.put("religion", R.drawable.navigation_spirituality_icon_selector);
        icons.put("events", R.drawable.navigation_events_icon_selector);
    }

    public CategoryProvider(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        res = context.getResources();
        // Fills the session field, which addStaticMenuItems needs for the username and profile
        // picture.
        DI.getComponent().inject(this);
        networkChecker = DI.getComponent().networkChecker();
    }

    private Long getCacheTimeFromAppPreferences() {
        return settings.getLong(KEY_CATEGORIES_LIST_CACHE_TIME, 0);
    }
    
    private Locale getLocaleFromAppPreferences() {
        String loc = settings.getString(KEY_CATEGORIES_LIST_LOCALE,null);
       // Decodes the Base64 text, then deserializes it; returns null when nothing was stored,
       // which hasCachedCategoryList treats as a locale mismatch.
       return (loc != null)? (Locale) decodeFromString(loc) : null;
    }
    
    /**
     * Builds the head of the menu in display order: the user or login entry, Go Live only when
     * HWDep reports a usable camera, then My Videos, each wrapped with Failure.of.
     */
    private List<Result<StaticMenuItem, Category>> addStaticMenuItems() {
        List<Result<StaticMenuItem, Category>> items = new ArrayList<Result<StaticMenuItem, Category>>();

        Result<StaticMenuItem, Category> loggedIn;

        if (DI.getComponent().loginState().isLoggedIn()) {
            loggedIn = Failure.of(new StaticMenuItem(StaticMenuItem.StaticMenuElementTypes.LoggedInUser, session.getUsername(), 
            		res.getDrawable(R.drawable.navigation_profile_image_default_selector), R.string.flyin_menu_separator_you, false));
            // Kept so the profile picture callback can replace the default icon later.
            loggedInMenuItem = loggedIn.getError();
            // Passing this registers for onProfilePictureAvailable; whatever is returned now
            // becomes the icon at once.
            loggedInMenuItem.setIcon(res, session.loadProfilePicture(this));
        } else {
            loggedIn = Failure.of(new StaticMenuItem(StaticMenuItem.StaticMenuElementTypes.Login, res.getString(R.string.login_title), 
            		res.getDrawable(R.drawable.navigation_profile_image_default_selector), R.string.flyin_menu_separator_you, false));
        }

        items.add(loggedIn);

        if (HWDep.isCameraUsable(context)) {
            items.add(Failure.of(new StaticMenuItem(StaticMenuItem.StaticMenuElementTypes.GoLive, res.getString(R.string.dashboard_golive), 
            		res.getDrawable(R.drawable.navigation_go_live_icon_selector))));
        }

        items.add(Failure.of(new StaticMenuItem(StaticMenuItem.StaticMenuElementTypes.MyVideos, res.getString(R.string.my_videos_title), 
        		res.getDrawable(R.drawable.navigation_my_channels_icon_selector))));

        return items;
    }

    /**
     * Get the categories.
     * 
     * @return List of categories retrieved from Gateway
     */
    Result<GatewayListError, List<Result<StaticMenuItem, Category>>> getCategoriesFromGateway() {
        // Makes up to MAX_RETRY gateway calls 800 ms apart and stops at the first answer that
        // yields at least one category; a later answer replaces an earlier one.
        List<Result<StaticMenuItem, Category>> items = new ArrayList<Result<StaticMenuItem, Category>>();

        // Records that the gateway answered at least once, so an empty outcome is reported as
        // GATEWAY_ERROR and not blamed on the network.
        boolean result = false;
        for (int count = 0; count < MAX_RETRY; count++) {
            logger.info("Attempt to get categories: {}", count + 1);
            Result<GatewayException, AmfObject> allChannelResult = SocialGateway.listChannelCategories();
            if (allChannelResult.isSuccess()) {
                items.clear();
                for (AmfObject am : allChannelResult.getSuccess().chainValue) {
                    AmfObject depth = am.chainExtract("depth");
                    // Example: an entry with depth 2 is skipped, while one with depth 1 or with no
                    // depth field is kept.
                    if (depth != null && depth.intValue() > LIST_DEPTH) {
                        continue;
                    }
                    AmfObject name = am.chainExtract("name");
                    AmfObject id = am.chainExtract("urlid");
                    // Entries missing a name or urlid are dropped; the urlid also selects the
                    // icon.
                    if (name != null && id != null) {
                        items.add(Success2.of(new Category(context, id.stringValue(), name.stringValue(), getCategoryIcon(id.stringValue()))));
                    }
                }
                result = true;
            }
            if (!items.isEmpty()){
                break;
            }
            try {
                Thread.sleep(RETRY_DELAY);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Choosing the outcome: any category means success; otherwise a gateway that answered
        // gives GATEWAY_ERROR, no network gives NETWORK_ERROR, and failed calls while the network
        // is up give GATEWAY_ERROR.
        if (items.size() > 0) {
            return Success2.of(items);
        } else if (result) {
            return Failure.of(GatewayListError.GATEWAY_ERROR);
        } else if (!networkChecker.hasNetwork()) {
            return Failure.of(GatewayListError.NETWORK_ERROR);
        } else {
            return Failure.of(GatewayListError.GATEWAY_ERROR);
        }
    }

    /**
     * Stores only success-side entries, so fixed menu items are left out; the timestamp and
     * current locale are saved alongside for the freshness check.
     */
    private final synchronized void updateCategoriesInAppPreferences(final List<Result<StaticMenuItem, Category>> categories) {
        SharedPreferences.Editor e = settings.edit();
        JSONArray jsonCategories = new JSONArray();
        for (Result<StaticMenuItem, Category> result : categories) {
            if (result.isSuccess()) {
                Category category = result.getSuccess();
                jsonCategories.put(category.asJsonObject());
            }
        }
        e.putString(VelbedexSession.SettingsKey.CATEGORIES.name(), jsonCategories.toString());
        e.putLong(KEY_CATEGORIES_LIST_CACHE_TIME, System.currentTimeMillis());
        e.putString(KEY_CATEGORIES_LIST_LOCALE, encodeToString(Locale.getDefault()));
        e.commit();
    }

    /**
     * Rebuilds the whole batch from storage, fixed items first, then every stored category that
     * Category.fromJson can read. A missing key or malformed JSON clears all three cache keys and
     * returns GATEWAY_ERROR.
     */
    private final synchronized Result<GatewayListError, List<Result<StaticMenuItem, Category>>>  getCategoriesFromPreferences() {
        if (settings.contains(VelbedexSession.SettingsKey.CATEGORIES.name())) {
            try {
                List<Result<StaticMenuItem, Category>> list = new ArrayList<Result<StaticMenuItem, Category>>();
                list.addAll(addStaticMenuItems());
                JSONArray jsonCategories = new JSONArray(settings.getString(VelbedexSession.SettingsKey.CATEGORIES.name(), null));
                int len = jsonCategories.length();

                for (int i = 0; i < len; i++) {
                    JSONObject jsonNameAndId = jsonCategories.getJSONObject(i);
                    Optional<Category> categoryStorage = Category.fromJson(jsonNameAndId);

                    if(categoryStorage.isPresent()) {
                        Category category = categoryStorage.get();
                        list.add(Success2.of(category));
                    }
                }
                consumed = true;
                return Success2.of(list);
            }
            catch (JSONException e) {
                // Logs the raw stored text with the parse error before the copy is cleared below.
                logger.error(settings.getString(VelbedexSession.SettingsKey.CATEGORIES.name(), ""), e);
            }
        }
        clearFromPreferences();
        return Failure.of(GatewayListError.GATEWAY_ERROR);
    }
    
    /**
     * With the time key removed it reads as 0, so the next load goes to the gateway.
     */
    private final void clearFromPreferences() {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(VelbedexSession.SettingsKey.CATEGORIES.name());
        editor.remove(KEY_CATEGORIES_LIST_CACHE_TIME);
        editor.remove(KEY_CATEGORIES_LIST_LOCALE);
        editor.commit();
    }

    @Override
    synchronized Result<GatewayListError, List<Result<StaticMenuItem, Category>>> getMore() {
        // Only one batch per reset: the base getNext calls getMore again once its buffer is used
        // up, and this ends the list.
        if (consumed) {
            return Failure.of(GatewayListError.NO_MORE_ITEMS);
        }
        
        List<Result<StaticMenuItem, Category>> items = new ArrayList<Result<StaticMenuItem, Category>>();
        items.addAll(addStaticMenuItems());
        
        // Stale or other-locale cache: ask the gateway; if that fails, the stored copy is still
        // used even though it is old or in another locale.
        if (!hasCachedCategoryList()) {
            Result<GatewayListError, List<Result<StaticMenuItem, Category>>> result = getCategoriesFromGateway();

            if (result.isFailure()) {
                // Try from preferences
                Result<GatewayListError, List<Result<StaticMenuItem, Category>>> data = getCategoriesFromPreferences();
                // getCategoriesFromPreferences adds the fixed items itself; when it fails it has
                // already cleared storage, and the gateway's error is returned.
                if (data.isSuccess()) {
                    consumed = true;
                    return data;
                } else {
                    return result;
                }
            } else {
                items.addAll(result.getSuccess());
                // The fixed entries in items are filtered out on saving, so only categories are
                // stored.
                updateCategoriesInAppPreferences(items);
                consumed = true;
                return Success2.of(items);
            }
        } else {
            // Fresh cache, so no gateway call; a corrupt copy yields GATEWAY_ERROR and clears
            // storage, so the next call fetches again.
            return getCategoriesFromPreferences();
        }
    }
    
    private boolean hasCachedCategoryList() {
        Long cacheTime = getCacheTimeFromAppPreferences();
        
        // Example: a copy stored at T is still fresh at T+86,400,000 and stale one millisecond
        // later.
        boolean hasCachedCats = cacheTime + ONEDAY >= System.currentTimeMillis();
        boolean isSameLocale  = Locale.getDefault().equals(getLocaleFromAppPreferences()); 
        
        return hasCachedCats && isSameLocale;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        // Lets the next getMore load a batch again.
        consumed = false;
    }

    /**
     * Get the icon resource by category name.
     * 
     * @param category
     *            Category name
     * @return Resource id of the icon
     */
    public static int getCategoryIcon(String category) {
        Integer icon = icons.get(category);
        if (icon == null) {
            // Used for ids missing from the map, including null.
            return R.drawable.ico_filterdefault_normal;
        } else {
            return icon;
        }
    }
    
    private static Object decodeFromString(String serialized) {
        return Serialization.deserialize(Base64.decode(serialized));  
    }
    
    private static String encodeToString(Serializable object) {
        return Base64.encodeToString(Serialization.serialize(object), true);
    }

    @Override
    public void onProfilePictureAvailable(Bitmap pic) {
        // Replaces the icon of the logged-in entry made in addStaticMenuItems with the delivered
        // picture.
        loggedInMenuItem.setIcon(res, pic);
    }

    @Override
    public int getItemTypeCount() {
        // Two types here, where GatewayProvider declares one; getItemType is inherited unchanged.
        return ITEM_TYPES_COUNT;
    }
}
