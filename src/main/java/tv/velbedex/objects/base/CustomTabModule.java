/*
 * Connects a ViewPager and a TabLayout through a tab adapter. A subclass supplies the entries
 * through getTabs and must call init. init builds the adapter, sets it on the pager and lets the
 * tab bar take its tabs from the pager; selectTab works only after that.
 */
package tv.velbedex.objects.base;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.List;

import quince.Verify;

public abstract class CustomTabModule {

    protected final ViewPager viewPager;
    protected final TabLayout tabLayout;
    protected CustomTabAdapter adapter;
    private final FragmentManager fragmentManager;

    public CustomTabModule(ViewPager viewPager, TabLayout tabLayout, FragmentManager fragmentManager) {
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        this.fragmentManager = fragmentManager;

    }

    protected CustomTabAdapter createAdapter() {
        return new CustomTabAdapter(fragmentManager, getTabs(viewPager.getContext()));
    }

    protected abstract List<CustomTabAdapter.CustomTabModuleEntry> getTabs(Context context);

    protected void init() {
        adapter = this.createAdapter();

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void selectTab(int position) {
        // An index with no tab, including any index before init, fails the verify call with this
        // message instead of reaching select.
        Verify.verifyNotNull(tabLayout.getTabAt(position), "Trying to select a nonexistent tab!").select();
    }
}
