/*
 * Holds the player panel's tabs in a list that starts empty; chat and social-stream entries are
 * added through the adapter and removed by matching the fragment class. Callers must call
 * notifyTabsChanged after adding or removing so the pager and tab layout pick up the change. The
 * module uses its own PlayerTabAdapter, built in the constructor over the same tabs list that
 * getTabs returns.
 */
package tv.velbedex.ve.objects.customtabmodules;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.chat.ChatFragment;
import tv.velbedex.ve.objects.base.CustomTabAdapter;
import tv.velbedex.ve.objects.base.CustomTabModule;
import tv.velbedex.ve.socialstream.SocialStreamFragment;

public class PlayerTabModule extends CustomTabModule {

    private final ContentDescriptor content;
    private final CustomTabAdapter playerTabAdapter;

    List<CustomTabAdapter.CustomTabModuleEntry> tabs = new ArrayList<>();

    public PlayerTabModule(ContentDescriptor content, ViewPager viewPager, TabLayout tabLayout,
                           FragmentManager fragmentManager) {
        super(viewPager, tabLayout, fragmentManager);
        this.content = content;
        // The adapter is built from getTabs, so it works on the very list that removeItem edits.
        this.playerTabAdapter = new PlayerTabAdapter(fragmentManager, getTabs(viewPager.getContext()));
        init();
    }

    @Override
    protected CustomTabAdapter createAdapter() {
        return playerTabAdapter;
    }

    @Override
    protected List<CustomTabAdapter.CustomTabModuleEntry> getTabs(Context context) {
        return tabs;
    }

    public void addChatTab(Context context, boolean isInInverse) {
        adapter.addItem(new CustomTabAdapter.CustomTabModuleEntry(context.getResources().getString(R.string.ve_player_tab_chat), ChatFragment.newInstance(content, isInInverse)));
    }

    public void addSocialStreamTab(Context context, boolean isInInverse) {
        adapter.addItem(new CustomTabAdapter.CustomTabModuleEntry(context.getResources().getString(R.string.ve_player_tab_social_stream), SocialStreamFragment.newInstance(content, isInInverse)));
    }

    public void removeChatTab() {
        removeItem(ChatFragment.class);
    }

    public void removeSocialStreamTab() {
        removeItem(SocialStreamFragment.class);
    }

    /**
     * Walks backwards so removing an element never shifts one that is still to be checked; the
     * match is exact-class, so a subclass of the given fragment type is left in place.
     */
    protected void removeItem(Class<? extends Fragment> clazz) {
        for (int i = tabs.size() - 1; i >= 0; i--) {
            CustomTabAdapter.CustomTabModuleEntry item = tabs.get(i);
            if (item.fragment.getClass().equals(clazz)) {
                tabs.remove(i);
            }
        }
    }

    /**
     * Refreshes the adapter first, then rebinds the tab layout so its titles match the new list.
     */
    public void notifyTabsChanged() {
        adapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);
    }

    static class PlayerTabAdapter extends CustomTabAdapter {

        public PlayerTabAdapter(FragmentManager fm, List<CustomTabModuleEntry> tabEntries) {
            super(fm, tabEntries);
        }

        /**
         * An object found at index 1 or later keeps position 0; one at index 0 or not in the list
         * returns POSITION_NONE, which makes the ViewPager drop that page.
         */
        @Override
        @DebugLog
        public int getItemPosition(Object object) {
            if (tabs.indexOf(object) > 0) {
                return 0;
            }
            return POSITION_NONE;
        }
    }
}
