/*
 * Builds the tabs of a channel's main screen from two properties, the channel info and the channel
 * design. Each subscriber stores its part and calls updateTabsIfNecessary, which does nothing
 * until both a channel and a design tab list are present and from then on rebuilds all tabs on
 * every update from either side. Tab order, the default tab and the videos list style all come
 * from the design. Subscriptions are held between onStart and onStop, and reload retries the
 * content lists once both parts have arrived.
 */
package tv.velbedex.ve.objects.customtabmodules;

import android.content.Context;
import android.support.annotation.StringRes;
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
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.contentlist.ContentList;
import tv.velbedex.ve.contentlist.Reloadable;
import tv.velbedex.ve.contentlist.SingleItemContentList;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.base.CustomTabAdapter;
import tv.velbedex.ve.objects.base.CustomTabModule;
import tv.velbedex.ve.objects.base.LifeCycleEventListener;
import tv.velbedex.ve.objects.customfragment.ChannelAbout;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.DesignInfo;
import tv.velbedex.ve.objects.data.property.EitherSubscriber;
import tv.velbedex.ve.objects.data.property.PropertyStore;

public class MainTabModule extends CustomTabModule implements Reloadable, LifeCycleEventListener {

    private final Context context;

    @Nullable
    private Channel channel;

    @Nullable
    private List<Tab> designTabs;

    /**
     * Taken from the design alongside the tab list; it is read only when the videos tab is built.
     */
    private boolean displayVideosList;

    private final ContentDescriptor content;
    private final Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private final Property<Either<DesignInfo.Error, DesignInfo>> channelDesignProperty;

    /**
     * getTabs hands out this same list, so clearing and refilling it in place changes what getTabs
     * returns.
     */
    private final List<CustomTabAdapter.CustomTabModuleEntry> tabs = new ArrayList<>();

    private final ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();
    private final ChannelDesignSubscriber channelDesignSubscriber = new ChannelDesignSubscriber();

    public MainTabModule(ContentDescriptor content, ViewPager viewPager, TabLayout tabLayout,
                         FragmentManager fragmentManager) {
        super(viewPager, tabLayout, fragmentManager);
        this.context = viewPager.getContext();

        this.content = content;

        PropertyStore propertyStore = DI.getComponent().propertyStore();
        channelInfoProperty = propertyStore.channelInfo(content);
        channelDesignProperty = propertyStore.channelDesign(content);

        init();
    }

    @Override
    public void reload() {
        // Before both parts arrive there are no built tabs to retry; afterwards only entries whose
        // fragment is a ContentList are retried.
        if (channel == null || designTabs == null) {
            return;
        }
        for (CustomTabAdapter.CustomTabModuleEntry entry : tabs) {
            Fragment fragment = entry.fragment;
            if (fragment instanceof ContentList) {
                ((ContentList)fragment).retry();
            }
        }
    }

    private void updateTabsIfNecessary() {
        if (channel == null || designTabs == null) {
            return;
        }

        // Every rebuild starts from an empty list and creates new fragments, so tabs from an
        // earlier design never linger.
        tabs.clear();

        int defaultTabIndex = 0;

        // Tab order follows the design list, and names not handled below add no tab.
        // defaultTabIndex is an index into the built tabs. If several tabs are default the last one
        // wins, and if none is default the index stays 0.
        for (int i = 0; i < designTabs.size(); i++) {
            Tab designTab = designTabs.get(i);
            // The list size before the switch; the size grows only if this design entry produced a
            // tab, which the default check below relies on.
            final int builtIndex = tabs.size();
            switch (designTab.name) {
                case about:
                    tabs.add(createTab(context, R.string.ve_main_tab_about, ChannelAbout.newInstance(content)));
                    break;

                case videos:
                    tabs.add(createTab(context, R.string.ve_main_tab_videos, createVideosFragment(channel)));
                    break;

                case channels:
                    tabs.add(createTab(context, R.string.ve_main_tab_other_channels, createOtherChannelsFragment(channel)));
                    break;

                case upcoming:
                    tabs.add(createTab(context, R.string.ve_main_tab_upcomint, createEventsFragment(channel)));
                    break;
            }

            // For design [videos, about(default)], about is added when builtIndex is 1, so tab 1
            // is selected.
            if (designTab.isDefault && tabs.size() > builtIndex) {
                defaultTabIndex = builtIndex;
            }
        }

        // The adapter is told about the new list before the tab layout is rebound, so the tab
        // titles come from the rebuilt entries.
        adapter.notifyDataSetChanged();

        tabLayout.setupWithViewPager(viewPager);

        selectTab(defaultTabIndex);
    }

    @Override
    protected List<CustomTabAdapter.CustomTabModuleEntry> getTabs(Context context) {
        return tabs;
    }

    private CustomTabAdapter.CustomTabModuleEntry createTab(Context context, @StringRes int nameResourceId, Fragment fragment) {
        String name = context.getResources().getString(nameResourceId);
        return new CustomTabAdapter.CustomTabModuleEntry(name, fragment);
    }

    /**
     * Scoped to this channel's id; displayVideosList chooses between ContentList and
     * SingleItemContentList, which get identical list parameters, layout, width and displayed
     * channel.
     */
    private Fragment createVideosFragment(Channel channel) {
        ListParam listParam = new ListParam.Builder()
                .setItemTypes(false, false, true, false)
                .setChannelScopeFilter(channel.id)
                .build();
        DisplayedContent displayedContent = new DisplayedContent(channel);
        return displayVideosList ?
                ContentList.newInstance(listParam, R.layout.ve_video_list, R.dimen.ht_min_listitem_width, displayedContent) :
                SingleItemContentList.newInstance(listParam, R.layout.ve_video_list, R.dimen.ht_min_listitem_width, displayedContent);
    }

    /**
     * Upcoming events for this channel, always shown as a plain ContentList.
     */
    private Fragment createEventsFragment(Channel channel) {
        ListParam listParam = new ListParam.Builder()
                .setItemTypes(false, false, false, true)
                .setChannelScopeFilter(channel.id)
                .build();
        return ContentList.newInstance(listParam, R.layout.ve_upcoming_list, R.dimen.ht_min_listitem_width);
    }

    /**
     * The other-channels list uses the same channel scope filter with a different set of item
     * types and layout.
     */
    private Fragment createOtherChannelsFragment(Channel channel) {
        ListParam channelListParam = new ListParam.Builder()
                .setItemTypes(true, true, false, false)
                .setChannelScopeFilter(channel.id)
                .build();
        return ContentList.newInstance(channelListParam, R.layout.ve_channel_list, R.dimen.ht_min_listitem_width);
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
     * Stores the channel from a successful result and tries the rebuild, which proceeds only if
     * the design has already arrived.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        @Override
        protected void onSuccess(ChannelInfo channelInfo) {
            channel = channelInfo.channel;
            updateTabsIfNecessary();
        }
    }

    class ChannelDesignSubscriber extends EitherSubscriber<DesignInfo, DesignInfo.Error> {

        @Override
        protected void onSuccess(DesignInfo designInfo) {
            // Both design values are stored before the rebuild, so the videos tab is built with
            // the display flag from the same design.
            designTabs = designInfo.designHolder.ui.tabs;
            displayVideosList = designInfo.designHolder.ui.displayVideos;
            updateTabsIfNecessary();
        }
    }
}
