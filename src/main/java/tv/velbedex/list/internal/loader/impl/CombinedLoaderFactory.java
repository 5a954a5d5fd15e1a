/*
 * Chooses which list loader serves a ListParam by reading the filters it carries. createLoader
 * checks them in a fixed order: favorites with a session scope first, then channel scope, then
 * discovery. Each branch then picks a concrete loader by the requested ItemTypes and throws
 * UnsupportedOperationException for combinations it does not handle. Channel-scoped loaders get
 * the API service taken from the client at construction, while discovery and favorite loaders get
 * the shared RgwClient.
 */
package tv.velbedex.list.internal.loader.impl;

import java.util.Locale;

import quince.Verify;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.filter.CategoryFilter;
import tv.velbedex.list.api.filter.ChannelScopeFilter;
import tv.velbedex.list.api.filter.FavoriteFilter;
import tv.velbedex.list.api.filter.ItemTypes;
import tv.velbedex.list.api.filter.SearchFilter;
import tv.velbedex.list.api.filter.SessionScopeFilter;
import tv.velbedex.list.api.filter.UserScopeFilter;
import tv.velbedex.list.internal.loader.AllChannelsLoader;
import tv.velbedex.list.internal.loader.AllMediaLoader;
import tv.velbedex.list.internal.loader.AllVideosLoader;
import tv.velbedex.list.internal.loader.ChannelEventsLoader;
import tv.velbedex.list.internal.loader.ChannelVideosLoader;
import tv.velbedex.list.internal.loader.FollowedChannelsLoader;
import tv.velbedex.list.internal.loader.FollowedUpcomingLoader;
import tv.velbedex.list.internal.loader.LoaderFactory;
import tv.velbedex.list.internal.loader.OtherChannelsLoader;
import tv.velbedex.list.internal.rgw.RgwClient;

public class CombinedLoaderFactory implements LoaderFactory
{
    /**
     * Fixed ItemTypes patterns compared with equals against the requested types; only an exact
     * match selects the events, channels or videos loaders below.
     */
    private static final ItemTypes eventsOnly = new ItemTypes(false, false, false, true);
    private static final ItemTypes channelsOnly = new ItemTypes(true, true, false, false);
    private static final ItemTypes videosOnly = new ItemTypes(false, false, true, false);

    /**
     * Taken once from the client in the constructor and shared by every channel-scoped loader this
     * factory creates.
     */
    private final VelbedexApiService apiService;
    private final RgwClient rgwClient;

    public CombinedLoaderFactory(final VelbedexApiClient apiClient,
                                 final RgwClient rgwClient)
    {
        apiService = apiClient.getVelbedexApiService();
        this.rgwClient = rgwClient;
    }

    @Override
    public ListLoaderImpl createLoader(final ListParam param)
    {
        ListLoaderImpl listLoader;
        FavoriteFilter favoriteFilter = param.get(FavoriteFilter.class);
        SessionScopeFilter sessionScopeFilter = param.get(SessionScopeFilter.class);
        ItemTypes itemTypes = param.get(ItemTypes.class);
        ChannelScopeFilter channelScopeFilter = param.get(ChannelScopeFilter.class);
        UserScopeFilter userScopeFilter = param.get(UserScopeFilter.class);
        // The favorites branch needs both a favorite filter and a session scope. A favorite filter
        // without a session scope falls through to the checks below, and this branch wins even
        // when a channel or user scope is also set.
        if(favoriteFilter != null && sessionScopeFilter != null)
        {
            listLoader = createFavoriteListLoader(itemTypes, sessionScopeFilter);
        }
        else if(channelScopeFilter != null || userScopeFilter != null)
        {
            // A user scope on its own reaches the throw below; when both scopes are present the
            // channel scope is used.
            if(channelScopeFilter != null)
            {
                listLoader = createChannelScopeListLoader(itemTypes, channelScopeFilter);
            }
            else
            {
                throw new UnsupportedOperationException(String.format(Locale.US, "ListLoader is not yet supported for: %s", param));

            }
        }
        else
        {
            // With none of the scope filters set, the param is treated as discovery, which needs a
            // CategoryFilter.
            listLoader = createDiscoveryListLoader(param);
        }

        return listLoader;
    }

    private ListLoaderImpl createChannelScopeListLoader(ItemTypes itemTypes, ChannelScopeFilter channelScopeFilter)
    {
        ListLoaderImpl listLoader;
        // Each loader here is given the channel id and the API service; item types other than the
        // three exact patterns throw.
        if(eventsOnly.equals(itemTypes))
        {
            listLoader = new ChannelEventsLoader(channelScopeFilter.channelId, apiService);
        }
        else if(channelsOnly.equals(itemTypes))
        {
            listLoader = new OtherChannelsLoader(channelScopeFilter.channelId, apiService);
        }
        else if(videosOnly.equals(itemTypes))
        {
            listLoader = new ChannelVideosLoader(channelScopeFilter.channelId, apiService);
        }
        else
        {
            throw new UnsupportedOperationException(String.format(Locale.US, "ListLoader is not yet supported for: itemTypes: %s, channelScope: %s", itemTypes, channelScopeFilter));
        }

        return listLoader;
    }

    private ListLoaderImpl createDiscoveryListLoader(final ListParam param)
    {
        ListLoaderImpl listLoader;
        ItemTypes itemTypes = param.get(ItemTypes.class);
        CategoryFilter categoryFilter = param.get(CategoryFilter.class);
        SearchFilter search = param.get(SearchFilter.class);

        // Both itemTypes and categoryFilter go through Verify.verifyNotNull before their fields
        // are read; the search term stays null when no SearchFilter is set.
        Verify.verifyNotNull(itemTypes);
        String category = Verify.verifyNotNull(categoryFilter, "CategoryFilter can not be null").category;
        String searchTerm = search != null ? search.searchQuery : null;

        // Video-only is tested first; otherwise includeLive is required, and includeVideo then
        // chooses the media loader over the channels loader, both receiving includeOffline. For
        // example, live with video uses AllMediaLoader, live without video uses AllChannelsLoader,
        // and types with live unset that are not video-only throw.
        if( videosOnly.equals(itemTypes))
        {
            listLoader = new AllVideosLoader(rgwClient, category, searchTerm);
        }
        else if(itemTypes.includeLive)
        {
            listLoader = (itemTypes.includeVideo)
                    ? new AllMediaLoader(rgwClient, category, searchTerm,itemTypes.includeOffline)
                    : new AllChannelsLoader(rgwClient, category, searchTerm, itemTypes.includeOffline);
        }
        else
        {
            throw new UnsupportedOperationException(String.format(Locale.US, "ListLoader is not yet supported for: %s", param));
        }

        return listLoader;
    }

    private ListLoaderImpl createFavoriteListLoader(final ItemTypes itemTypes, final SessionScopeFilter sessionScopeFilter)
    {
        ListLoaderImpl listLoader;
        // Favorites pass the session id and user name to the RGW client; only the events-only and
        // channels-only patterns are supported.
        if(eventsOnly.equals(itemTypes))
        {
            listLoader = new FollowedUpcomingLoader(rgwClient, sessionScopeFilter.sessionId, sessionScopeFilter.userName);

        }
        else if(channelsOnly.equals(itemTypes))
        {
            listLoader = new FollowedChannelsLoader(rgwClient, sessionScopeFilter.sessionId, sessionScopeFilter.userName);
        }
        else
        {
            throw new UnsupportedOperationException(String.format(Locale.US, "ListLoader is not yet supported for:" +
                                " itemTypes: %s, sessionScopeFilter: %s", itemTypes, sessionScopeFilter));
        }

        return listLoader;
    }
}
