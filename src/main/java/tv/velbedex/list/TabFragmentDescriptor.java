/*
 * Serializable description of one tab: its name, a supplier that creates its fragment, and
 * optional search parameters. Only descriptors built with parameters are marked
 * parameter-sensitive, and only those report login sensitivity, accept category changes or accept
 * search text changes. The reflective supplier creates a fragment from its class, and the tablet
 * supplier creates a list fragment from fixed parameters.
 */
package tv.velbedex.list;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import quince.Objects;
import quince.Supplier;

import tv.velbedex.list.fragments.SearchParamListFragment;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.velbedex.UFragPagerAdapter;

public class TabFragmentDescriptor implements Serializable {

    public static class ReflectiveFragmentSupplier<T extends Fragment & UFragPagerAdapter.OnVisibilityChangedListener> implements TabFragmentSupplier<T> {

        private final Class<T> clazz;

        private ReflectiveFragmentSupplier(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T get() {

            try {
                // Needs an accessible no-argument constructor; failures are rethrown unchecked, so
                // a bad class only fails when a fragment is requested.
                return clazz.newInstance();
            }
            catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * The supplier is a field of the serializable descriptor, so it must itself be Serializable.
     */
    public static interface TabFragmentSupplier<T extends Fragment & UFragPagerAdapter.OnVisibilityChangedListener> extends Serializable, Supplier<T> {

    }

    public static class TabletChannelListFragmentSupplier implements TabFragmentSupplier<SearchParamListFragment> {

        private final SearchParameters<?> arguments;

        public TabletChannelListFragmentSupplier(SearchParameters<?> arguments) {
            this.arguments = arguments;
        }

        @Override
        public SearchParamListFragment get() {
            // Each call creates a new fragment with the same parameters instance.
            return new SearchParamListFragment(arguments);
        }
    }

    public final String name;

    public final SearchParameters<?> searchParameters;

    /**
     * True only when the three-argument constructor is used; it guards the methods that
     * dereference searchParameters.
     */
    protected final boolean searchParameterSensitive;

    public final TabFragmentSupplier<?> supplier;

    public <T extends Fragment & UFragPagerAdapter.OnVisibilityChangedListener> TabFragmentDescriptor(String name, Class<T> clazz) {
        this(name, new ReflectiveFragmentSupplier<T>(clazz));
    }

    public TabFragmentDescriptor(String name, TabFragmentSupplier<?> supplier) {
        this.name = name;
        this.supplier = supplier;
        searchParameters = null;
        searchParameterSensitive = false;
    }

    public TabFragmentDescriptor(String name, TabFragmentSupplier<?> supplier, SearchParameters<?> searchParameters) {
        this.name = name;
        this.supplier = supplier;
        this.searchParameters = searchParameters;
        searchParameterSensitive = true;
    }

    public boolean isLoginSensitive() {
        if (searchParameterSensitive) {
            SearchParameters.Type type = searchParameters.getType();
            // Only tabs that list followed broadcasts, followed upcoming shows or the user's own
            // videos depend on being logged in.
            return type == SearchParameters.Type.FollowedBroadcast || type == SearchParameters.Type.FollowedUpcoming || type == SearchParameters.Type.MyVideos;
        }
        else {
            return false;
        }
    }

    public String getSearchText() {
        return searchParameters == null ? null : searchParameters.searchText;
    }

    public Category getCategory() {
        // Returns null when the descriptor has no parameters.
        return searchParameters == null ? null : Category.valueOf(searchParameters.category);
    }

    /**
     * When sensitive, the fragment must be a SearchParamListFragment. The category is written into
     * the shared parameters in place and pushed to the fragment; the return value says whether
     * this happened.
     */
    public boolean updateCategory(ListBase<?, ?, ?> listFragmentbase, Category category) {
        if (searchParameterSensitive) {
            SearchParamListFragment cff = (SearchParamListFragment) listFragmentbase;
            searchParameters.category = category;
            cff.updateSearchParam(searchParameters);

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only stores the text and reports a change; it pushes nothing to a fragment. If the current
     * text is "news" and the new one is "news", the result is false.
     */
    public boolean updateSearchText(String searchText) {
        if (searchParameterSensitive) {
            if (!Objects.equal(searchText, getSearchText())) {
                searchParameters.searchText = searchText;
                return true;
            }
        }

        return false;
    }

}
