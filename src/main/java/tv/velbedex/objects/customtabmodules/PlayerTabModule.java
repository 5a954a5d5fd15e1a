/*
 * Manages the player's dynamic tabs. The add methods wrap a new fragment with its title and pass
 * it to the adapter, the remove methods drop entries from the tabs list by fragment class, and the
 * caller then runs notifyTabsChanged to refresh the pager and the tab strip. The custom adapter
 * reports positions from the current list, so the ViewPager drops pages whose entries are gone.
 */
package tv.velbedex.objects.customtabmodules;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import tv.velbedex.chat.ChatFragment;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.objects.base.CustomTabAdapter;
import tv.velbedex.objects.base.CustomTabModule;
import tv.velbedex.socialstream.SocialStreamFragment;
import tv.velbedex.velbedex.R;

public class PlayerTabModule extends CustomTabModule {

    /**
     * Package visible; it is handed to the adapter in the constructor and returned by getTabs.
     */
    List<CustomTabAdapter.CustomTabModuleEntry> tabs
            = new ArrayList<CustomTabAdapter.CustomTabModuleEntry>();

    private final String sessionUuid;
    private final ContentDescriptor content;
    private final CustomTabAdapter playerTabAdapter;

    public PlayerTabModule(final String sessionUuid, final ContentDescriptor content, final ViewPager viewPager, final TabLayout tabLayout, final FragmentManager fragmentManager) {
        super(viewPager, tabLayout, fragmentManager);
        this.sessionUuid = sessionUuid;
        this.content = content;
        // Built after the field initialisers have run, so getTabs already returns this module's
        // list; createAdapter returns this same instance.
        playerTabAdapter = new PlayerTabAdapter(fragmentManager, getTabs(viewPager.getContext()));
        init();
    }

    @Override
    protected CustomTabAdapter createAdapter() {
        return playerTabAdapter;
    }

    @Override
    protected List<CustomTabAdapter.CustomTabModuleEntry> getTabs(final Context context) {
        return tabs;
    }

    public void addChatTab(final Context context, final boolean isInInverse) {
        adapter.addItem(new CustomTabAdapter.CustomTabModuleEntry(context.getResources().getString(R.string.ve_player_tab_chat), ChatFragment.newInstance(sessionUuid, isInInverse)));
    }

    /**
     * Uses the same title as the other chat tab; the two differ only by fragment class.
     */
    public void addChat2Tab(final Context context, final boolean isInInverse) {
        adapter.addItem(new CustomTabAdapter.CustomTabModuleEntry(context.getResources().getString(R.string.ve_player_tab_chat), tv.velbedex.android.chat2.ChatFragment.newInstance(isInInverse)));
    }

    public void addSocialStreamTab(Context context, boolean isInInverse) {
        adapter.addItem(new CustomTabAdapter.CustomTabModuleEntry(context.getResources().getString(R.string.ve_player_tab_social_stream), SocialStreamFragment.newInstance(sessionUuid, content, isInInverse)));
    }

    public void removeChatTab() {
        removeItem(ChatFragment.class);
    }

    public void removeChat2Tab() {
        removeItem(tv.velbedex.android.chat2.ChatFragment.class);
    }

    public void removeSocialStreamTab() {
        removeItem(SocialStreamFragment.class);
    }

    /**
     * Matches the exact class, not subclasses, and removes every match. Walking backwards keeps
     * the indexes of unchecked entries valid after a removal. The adapter is not notified here.
     */
    protected void removeItem(Class<? extends Fragment> fragmentClazz) {
        for (int i = tabs.size() -1; i >=0 ; --i) {
            if (tabs.get(i).fragment.getClass().equals(fragmentClazz)) {
                tabs.remove(i);
            }
        }
    }

    /**
     * Must follow add or remove calls; rebinding the TabLayout rebuilds its tabs from the
     * adapter's new titles.
     */
    public void notifyTabsChanged() {
        adapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);
    }

    static class PlayerTabAdapter extends CustomTabAdapter {

        public PlayerTabAdapter(final FragmentManager fragmentManager, final List<CustomTabModuleEntry> tabs) {
            super(fragmentManager, tabs);
        }

        @DebugLog
        @Override
        public int getItemPosition(Object object) {
            int index = tabs.indexOf(object);

            if (index >= 0) {
                return index;
            }

            return PagerAdapter.POSITION_NONE;
        }

    }
}
