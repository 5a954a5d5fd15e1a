/*
 * Serves pager tabs from a list of title and fragment pairs: position n yields the nth entry's
 * fragment and title, and the count is the list size.
 */
package tv.velbedex.objects.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class CustomTabAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds the caller's list itself, so outside changes show up too; addItem changes it without
     * notifying observers, so the pager sees a new tab only after notifyDataSetChanged.
     */
    protected final List<CustomTabModuleEntry> tabs;

    public CustomTabAdapter(FragmentManager fm, List<CustomTabModuleEntry> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    public void addItem(CustomTabModuleEntry tab) {
        tabs.add(tab);
    }

    public void addItem(int index, CustomTabModuleEntry tab) {
        tabs.add(index, tab);
    }

    @Override
    public Fragment getItem(int position) {
        return tabs.get(position).fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    public static class CustomTabModuleEntry {
        public final String title;

        public final Fragment fragment;

        public CustomTabModuleEntry(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

}
