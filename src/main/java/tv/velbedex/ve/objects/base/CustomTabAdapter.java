/*
 * Backs a view pager with a caller-supplied list of title and fragment pairs, serving each page's
 * fragment and tab title by position from that one list.
 */
package tv.velbedex.ve.objects.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class CustomTabAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference, not copied, so both addItem and any change the caller makes to its own
     * list alter what getCount reports; the list must support add.
     */
    protected final List<CustomTabModuleEntry> tabs;

    public CustomTabAdapter(FragmentManager fm, List<CustomTabModuleEntry> tabModules) {
        super(fm);
        tabs = tabModules;
    }

    public void addItem(CustomTabModuleEntry tabModule) {
        tabs.add(tabModule);
    }

    /**
     * Inserting at i shifts the later tabs up by one, so i must lie between 0 and the current
     * size.
     */
    public void addItem(int i, CustomTabModuleEntry tabModule) {
        tabs.add(i, tabModule);
    }

    @Override
    public Fragment getItem(int i) {
        return tabs.get(i).fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return tabs.get(i).title;
    }

    /**
     * Immutable pairing of a tab label with the fragment shown for it.
     */
    public static class CustomTabModuleEntry {

        public final String title;
        public final Fragment fragment;

        public CustomTabModuleEntry(String pTitle, Fragment pFragment) {
            title = pTitle;
            fragment = pFragment;
        }
    }
}
