/*
 * Base for tabbed screens: a subclass supplies the tab entries, and init builds the adapter from
 * them, attaches it to the pager and links the tab strip to that pager. selectTab depends on init
 * having run, since before that the tab strip has no tabs.
 */
package tv.velbedex.ve.objects.base;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.List;

import quince.Verify;

public abstract class CustomTabModule {

    /**
     * Null until init runs; createAdapter may be overridden to supply a different adapter.
     */
    protected CustomTabAdapter adapter;
    protected final ViewPager viewPager;
    private final FragmentManager fragmentManager;
    protected final TabLayout tabLayout;

    public CustomTabModule(ViewPager pViewPager, TabLayout pTabLayout, FragmentManager pFragmentManager) {
        viewPager = pViewPager;
        tabLayout = pTabLayout;
        fragmentManager = pFragmentManager;
    }

    /**
     * Called from createAdapter with the pager's context; the returned list becomes the adapter's
     * backing list.
     */
    protected abstract List<CustomTabAdapter.CustomTabModuleEntry> getTabs(Context context);

    protected CustomTabAdapter createAdapter() {
        return new CustomTabAdapter(fragmentManager, getTabs(viewPager.getContext()));
    }

    protected void init() {
        adapter = createAdapter();
        viewPager.setAdapter(adapter);

        // Must follow setAdapter, because setupWithViewPager builds the tabs from the adapter's
        // page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Fails through Verify when no tab exists at position, for example before init or past the
     * last tab.
     */
    public void selectTab(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        Verify.verifyNotNull(tab, "Trying to select a nonexistent tab!").select();
    }
}
