package tv.velbedex.list.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.list.api.data.DisplayedContent;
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
        final AtomicReference<List<DisplayedContent>> loaded = new AtomicReference<>();
        final AtomicReference<ListQueryError> error = new AtomicReference<>();
        final List<DisplayedContent> data = new ArrayList<>();

        ListApi listApi = new CombinedListApi(new VelbedexApiClient());
        listApi.register(param, new ListConsumer() {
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
        TreeSet<String> titles = new TreeSet<>();
        for (DisplayedContent content : data) titles.add(content.channel.title);
        assertEquals(new TreeSet<>(Arrays.asList("Alice Cooks", "Alice Travels", "Bob Plays Games", "Morning Sports", "City Council Live")), titles);
    }

    @Test
    public void reloadWhileAPageIsStillLoadingLoadsTheListAgain() throws Exception {
        LocalServer.url();
        ListParam param = new ListParam.Builder().setItemTypes(true, true, false, false).setCategory("all").build();
        final AtomicReference<List<DisplayedContent>> loaded = new AtomicReference<>();
        final List<DisplayedContent> data = new ArrayList<>();

        ListApi listApi = new CombinedListApi(new VelbedexApiClient());
        listApi.register(param, new ListConsumer() {
            public void onData(List<DisplayedContent> list) { data.clear(); data.addAll(list); }
            public void onError(ListQueryError e) { loaded.set(data); }
            public void onErrorCleared() { }
            public void onLoadingStarted() { }
            public void onLoadingStopped() { if (!data.isEmpty()) loaded.set(data); }
        });
        listApi.request(param, 10);
        // The user pulls to refresh before the first page has arrived.
        listApi.reload(param);
        LocalServer.idleUntil(loaded);

        assertEquals(5, data.size());
    }
}
