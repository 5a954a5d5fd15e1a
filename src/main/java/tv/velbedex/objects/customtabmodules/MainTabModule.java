/*
 * Builds a channel page's tabs from two session properties: channel info supplies the channel, and
 * the channel design supplies the ordered tab list and a videos display flag. Each subscriber
 * stores its part and calls updateTabsIfNecessary, which rebuilds the whole tab list only once
 * both parts have arrived, so their order of arrival does not matter. Subscriptions follow onStart
 * and onStop, and reload asks the list tabs to retry once both parts are present.
 */
package tv.velbedex.objects.customtabmodules;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import quince.Either;
import quince.property.Property;

import tv.velbedex.api.data.design.Tab;
import tv.velbedex.contentlist.ContentList;
import tv.velbedex.contentlist.Reloadable;
import tv.velbedex.contentlist.SingleItemContentList;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.base.CustomTabAdapter;
import tv.velbedex.objects.base.CustomTabModule;
import tv.velbedex.objects.base.LifeCycleEventListener;
import tv.velbedex.objects.customfragment.ChannelAbout;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.DesignInfo;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class MainTabModule extends CustomTabModule implements Reloadable, LifeCycleEventListener {
    /**
     * Returned by getTabs to the base class, so it sees the rebuilt entries after the adapter is
     * notified.
     */
    private final List<CustomTabAdapter.CustomTabModuleEntry> tabs
            = new ArrayList<>();
    private final Context context;
    private final String sessionUuid;

    private final Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private final Property<Either<DesignInfo.Error, DesignInfo>> channelDesignProperty;

    @Nullable
    private Channel channel;
    @Nullable
    private List<Tab> designTabs;
    /**
     * Set by the design: true gives the videos tab a ContentList, and false gives it a
     * SingleItemContentList.
     */
    private boolean displayVideosList;

    private final ChannelInfoSubscriber channelInfoSubscriber
            = new ChannelInfoSubscriber();
    private final ChannelDesignSubscriber channelDesignSubscriber
            = new ChannelDesignSubscriber();

    public MainTabModule(String sessionUuid, ViewPager viewPager, TabLayout tabLayout,
                         FragmentManager fragmentManager) {
        super(viewPager, tabLayout, fragmentManager);
        this.context = viewPager.getContext();
        this.sessionUuid = sessionUuid;

        final PropertyStore propertyStore = DI.getComponent().propertyStore();
        channelInfoProperty = propertyStore.channelInfo(sessionUuid);
        channelDesignProperty = propertyStore.channelDesign(sessionUuid);

        init();
    }

    @Override
    public void reload() {
        // Before both parts have loaded, no tabs have been built, so there is nothing to retry.
        if (channel != null && designTabs != null) {
            for (CustomTabAdapter.CustomTabModuleEntry tabModuleEntry : tabs) {
                if (tabModuleEntry.fragment instanceof ContentList) {
                    ((ContentList)tabModuleEntry.fragment).retry();
                }
            }
        }
    }

    /**
     * Clears and rebuilds every tab in design order, creating new fragments each time. A tab name
     * without a case adds no tab. Because builtIndex is the size before each step, isDefault
     * counts only when a tab was actually added. Example: the design [videos, about(default)]
     * gives [videos, about] and selects index 1; with no default, index 0 is selected, and with
     * several defaults the last one wins.
     */
    private void updateTabsIfNecessary() {
        if (channel != null && designTabs != null) {
            tabs.clear();
            int selectableIndex = 0;
            for (int i = 0; i < designTabs.size(); i++) {
                Tab tab = designTabs.get(i);
                final int builtIndex = tabs.size();

                switch (tab.name) {
                    case videos:
                        tabs.add(createTab(context, R.string.ve_main_tab_videos, createVideosFragment(channel)));
                        break;
                    case about:
                        tabs.add(createTab(context, R.string.ve_main_tab_about, ChannelAbout.newInstance(sessionUuid)));
                        break;
                    case upcoming:
                        tabs.add(createTab(context, R.string.ve_main_tab_upcomint, createEventsFragment(channel)));
                        break;
                    case channels:
                        tabs.add(createTab(context, R.string.ve_main_tab_other_channels, createOtherChannelsFragment(channel)));
                        break;
                }

                if (tab.isDefault && tabs.size() > builtIndex) {
                    selectableIndex = builtIndex;
                }
            }

            // The adapter is notified before the TabLayout is rebound, so the strip reads the new
            // count and titles.
            adapter.notifyDataSetChanged();
            tabLayout.setupWithViewPager(viewPager);
            selectTab(selectableIndex);
        }
    }

    @Override
    protected List<CustomTabAdapter.CustomTabModuleEntry> getTabs(final Context context) {
        return tabs;
    }

    /**
     * Resolves the title string now, using the pager's context taken in the constructor.
     */
    private CustomTabAdapter.CustomTabModuleEntry createTab(final Context context, final int titleId, final Fragment fragment) {
        final String title = context.getResources().getString(titleId);
        return new CustomTabAdapter.CustomTabModuleEntry(title, fragment);
    }

    /**
     * All three list factories scope their list to the channel's id and differ only in their item
     * type flags and layout.
     */
    private Fragment createVideosFragment(final Channel channel) {
        final ListParam paramsVideos = new ListParam.Builder()
                .setItemTypes(false, false, true, false)
                .setChannelScopeFilter(channel.id)
                .build();
        final DisplayedContent displayedContent = new DisplayedContent(channel);
        return displayVideosList
                ? ContentList.newInstance(paramsVideos, R.layout.ve_video_list, R.dimen.ht_min_listitem_width, displayedContent)
                : SingleItemContentList.newInstance(paramsVideos, R.layout.ve_video_list, R.dimen.ht_min_listitem_width, displayedContent);
    }

    private Fragment createEventsFragment(final Channel channel) {
        return ContentList.newInstance(new ListParam.Builder()
                .setItemTypes(false, false, false, true)
                .setChannelScopeFilter(channel.id)
                .build(), R.layout.ve_upcoming_list, R.dimen.ht_min_listitem_width);
    }

    private Fragment createOtherChannelsFragment(final Channel channel) {
        return ContentList.newInstance(new ListParam.Builder()
                .setItemTypes(true, true, false, false)
                .setChannelScopeFilter(channel.id)
                .build(), R.layout.ve_channel_list, R.dimen.ht_min_listitem_width);
    }

    @Override
    public void onStart() {
        channelInfoProperty.subscribe(channelInfoSubscriber);
        channelDesignProperty.subscribe(channelDesignSubscriber);
    }

    @Override
    public void onStop() {
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        channelDesignProperty.unsubscribe(channelDesignSubscriber);
    }

    /**
     * Only success values change state; an error result leaves the last channel in place.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {

        @Override
        protected void onSuccess(final ChannelInfo data) {
            channel = data.channel;
            updateTabsIfNecessary();
        }
    }

    /**
     * Only success values change state; an error result leaves the last design tabs and videos
     * flag in place.
     */
    class ChannelDesignSubscriber extends EitherSubscriber<DesignInfo, DesignInfo.Error> {

        @Override
        protected void onSuccess(final DesignInfo data) {
            designTabs = data.designHolder.ui.tabs;
            displayVideosList = data.designHolder.ui.displayVideos;
            updateTabsIfNecessary();
        }
    }

}
