/*
 * Exercises CombinedListApi against the local server that LocalServer.url() brings up at the start
 * of each test. Each test builds a ListParam, registers a ListConsumer under it and calls request
 * with a row count. It then blocks in LocalServer.idleUntil until the consumer sets the loaded
 * reference, and asserts on the copied rows. The consumers replace their list on every onData
 * call, so the assertions see the last full list the engine delivered rather than a sum of pages.
 * The cases are: paging past the end of the server's data, channels and videos mixed without a
 * repeated channel, a reload while the first page is loading, and a followed list longer than one
 * server page.
 */
package tv.velbedex.list.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.loginmodule.activities.ServerState;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The list engine behind the browse grid, against the local replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CombinedListApiTest {

    @Test
    public void categoryChannelsArePagedUntilTheServerRunsOut() throws Exception {
        LocalServer.url();
        ListParam param = new ListParam.Builder().setItemTypes(true, true, false, false).setCategory("all").build();
        // loaded is what idleUntil waits on; it is set only on error or when loading stops with
        // rows, so a stop that delivered nothing keeps the test waiting.
        final AtomicReference<List<DisplayedContent>> loaded = new AtomicReference<>();
        // onError both records the error and sets loaded, so a failure ends the wait and the
        // assertNull below reports it instead of the test hanging.
        final AtomicReference<ListQueryError> error = new AtomicReference<>();
        final List<DisplayedContent> data = new ArrayList<>();

        ListApi listApi = new CombinedListApi(new VelbedexApiClient());
        listApi.register(param, new ListConsumer() {
            // Clearing before addAll makes data mirror the latest list handed over, so rows from
            // several pages show up only if the engine itself merged them.
            public void onData(List<DisplayedContent> list) { data.clear(); data.addAll(list); }
            public void onError(ListQueryError e) { error.set(e); loaded.set(data); }
            public void onErrorCleared() { }
            public void onLoadingStarted() { }
            public void onLoadingStopped() { if (!data.isEmpty()) loaded.set(data); }
        });
        // More than the server holds: the loader asks for a second page, gets none and stops.
        listApi.request(param, 10);
        LocalServer.idleUntil(loaded);

        assertNull(error.get());
        // A sorted set of titles makes the comparison independent of the order the rows arrive in.
        TreeSet<String> titles = new TreeSet<>();
        for (DisplayedContent content : data) titles.add(content.channel.title);
        assertEquals(new TreeSet<>(Arrays.asList("Alice Cooks", "Alice Travels", "Bob Plays Games", "Morning Sports", "City Council Live")), titles);
    }

    @Test
    public void mixedChannelsAndVideosCanBeCollectedIntoASet() throws Exception {
        LocalServer.url();
        // Live channels and videos, as the browse grid's "All" asks: the gateway's media search.
        ListParam param = new ListParam.Builder().setItemTypes(true, false, true, false).setCategory("all").build();
        final AtomicReference<List<DisplayedContent>> loaded = new AtomicReference<>();
        final List<DisplayedContent> data = new ArrayList<>();

        ListApi listApi = new CombinedListApi(new VelbedexApiClient());
        // collectInto gives the same copy-and-signal behaviour as the inline consumer above,
        // without recording the error.
        listApi.register(param, collectInto(data, loaded));
        listApi.request(param, 10);
        LocalServer.idleUntil(loaded);

        List<Channel> channels = new ArrayList<>();
        // Rows without a channel, the videos, are left out; only channel rows are checked for
        // repeats.
        for (DisplayedContent content : data) if (content.channel != null) channels.add(content.channel);
        // Passing data.toString() as the message shows which rows did arrive when no channel is
        // among them.
        assertTrue(data.toString(), !channels.isEmpty());
        // The HashSet drops entries that are equal by Channel's equals and hashCode, so its size
        // matches the list's only when no channel appears twice.
        assertEquals(channels.size(), new HashSet<>(channels).size());
    }

    @Test
    public void reloadWhileAPageIsStillLoadingLoadsTheListAgain() throws Exception {
        LocalServer.url();
        ListParam param = new ListParam.Builder().setItemTypes(true, true, false, false).setCategory("all").build();
        final AtomicReference<List<DisplayedContent>> loaded = new AtomicReference<>();
        final List<DisplayedContent> data = new ArrayList<>();

        ListApi listApi = new CombinedListApi(new VelbedexApiClient());
        listApi.register(param, collectInto(data, loaded));
        listApi.request(param, 10);
        // The user pulls to refresh before the first page has arrived.
        listApi.reload(param);
        LocalServer.idleUntil(loaded);

        // Five is the category's full channel count, as in the first test; fewer means the reload
        // lost rows, more means the cancelled and the reloaded loads both delivered.
        assertEquals(5, data.size());
    }

    @Test
    public void followedChannelsPastTheFirstPageAreListed() throws Exception {
        LocalServer.url();
        // The Store is the running server's live data; every edit below is done while holding its
        // monitor, so the server handles no request halfway through the changes.
        Store store = ServerState.store();
        Store.User user;
        Store.Session session;
        List<Store.Channel> added = new ArrayList<>();
        int followed;
        synchronized (store) {
            user = store.users.get(0);
            // Logging in through the store yields the session id and user name that scope the list
            // to this user.
            session = store.login(user.userName, user.password);
            // 60 followed channels: a first page of 50 and a second of the rest.
            for (int i = 0; user.following.size() < 60; i++) {
                Store.Channel channel = new Store.Channel();
                channel.id = 990000 + i;
                // Each new channel reuses the owner of the first stored channel, so it points at
                // an owner the store already has.
                channel.ownerId = store.channels.get(0).ownerId;
                channel.title = "Followed " + i;
                channel.category = "all";
                store.channels.add(channel);
                user.following.add(channel.id);
                added.add(channel);
            }
            // followed is read inside the lock, so it is the exact count the server will answer
            // with.
            followed = user.following.size();
        }
        // The finally block removes the added channels and follows again, so later tests see the
        // store as it was.
        try {
            ListParam param = new ListParam.Builder().setItemTypes(true, true, false, false).setFavoritesFilter(true)
                    .setSessionScopeFilter(session.id, user.userName).build();
            final AtomicReference<List<DisplayedContent>> loaded = new AtomicReference<>();
            final List<DisplayedContent> data = new ArrayList<>();
            ListApi listApi = new CombinedListApi(new VelbedexApiClient());
            listApi.register(param, collectInto(data, loaded));
            // Requesting followed + 10, for example 70 rows when 60 are followed, makes the loader
            // fetch the page of 50, then the page of 10, and then stop when nothing more comes.
            listApi.request(param, followed + 10);
            LocalServer.idleUntil(loaded);

            // Exactly the followed count shows that the second page arrived and nothing was
            // repeated or dropped.
            assertEquals(followed, data.size());
        } finally {
            synchronized (store) {
                store.channels.removeAll(added);
                for (Store.Channel channel : added) user.following.remove(channel.id);
            }
        }
    }

    /** Collects the list's rows into data, and sets loaded once loading stops with rows or fails. */
    private static ListConsumer collectInto(final List<DisplayedContent> data, final AtomicReference<List<DisplayedContent>> loaded) {
        // A failure only ends the wait here; the test's own size or content assertions then fail
        // on whatever rows were copied.
        return new ListConsumer() {
            public void onData(List<DisplayedContent> list) { data.clear(); data.addAll(list); }
            public void onError(ListQueryError e) { loaded.set(data); }
            public void onErrorCleared() { }
            public void onLoadingStarted() { }
            public void onLoadingStopped() { if (!data.isEmpty()) loaded.set(data); }
        };
    }
}
