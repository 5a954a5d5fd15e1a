package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.android.hector.list.StretchedGridLayoutManager;
import tv.velbedex.contentlist.RefreshableContentList;
import tv.velbedex.filter.ContentNavigationItem;
import tv.velbedex.ve.ViewingExperience;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

/**
 * Browse by category and type filter: the grid of the replacement server's channels and videos.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBrowseScreenTest {

    /**
     * The titles of the grid's items, bound as the grid binds them when scrolled to, once they
     * include all of {@code expected}; after 15 s, whatever titles the grid holds then. Waiting for
     * a count alone could pass on the loading row that a reload adds to the old items.
     */
    @SuppressWarnings("unchecked")
    static List<String> titles(RecyclerView grid, String... expected) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        for (int wait = 0; wait < 1500 && !titles.containsAll(Arrays.asList(expected)); wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            titles.clear();
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                TextView title = holder.itemView.findViewById(tv.velbedex.common.R.id.title);
                // The loading row at the end has no title.
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
        }
        return titles;
    }

    @Test
    public void categoryGridLoadsRefreshesFiltersAndOpensThePlayer() throws Exception {
        LocalServer.url();
        PhoneBrowseScreen screen = Robolectric.buildActivity(PhoneBrowseScreen.class,
                PhoneBrowseScreen.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The system tells the network state to the receivers of connectivity changes.
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RecyclerView grid = screen.findViewById(R.id.content);

        // "All" with live channels and videos: no off-air channel, no private video.
        List<String> all = titles(grid, "Alice Cooks", "Bob Plays Games", "Tomato soup", "Budget meeting");
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Alice Cooks", "Bob Plays Games", "Tomato soup", "Budget meeting")));
        assertFalse(all.toString(), all.contains("Alice Travels") || all.contains("Drafts and bloopers"));

        // A video recorded meanwhile shows after a pull to refresh.
        RemoteUser carol = LocalServer.login("carol", "carol123");
        long recording = NewRecording.create(carol, "carol-browse-1.flv", "Penalty shootout");
        try {
            ((RefreshableContentList) screen.getSupportFragmentManager().findFragmentById(R.id.content_list)).onRefresh();
            assertTrue(titles(grid, "Penalty shootout").contains("Penalty shootout"));
        } finally {
            NewRecording.drop(carol, recording);
        }

        // The gaming category: Bob's public channel and video only.
        ((Spinner) screen.findViewById(R.id.category_spinner)).setSelection(ContentNavigationItem.gaming.ordinal());
        ShadowLooper.idleMainLooper();
        grid = screen.findViewById(R.id.content);
        List<String> gaming = titles(grid, "Bob Plays Games", "Any% speed run record");
        assertTrue(gaming.toString(), gaming.containsAll(Arrays.asList("Bob Plays Games", "Any% speed run record")));
        assertFalse(gaming.toString(), gaming.contains("Alice Cooks") || gaming.contains("Tomato soup"));

        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewingExperience.class.getName(), started.getComponent().getClassName());
    }

    /** A list of numbered items 100 px tall, as the browse grid's adapter gives it. */
    private static final class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        Items(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setHeight(100);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("item " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /** The browse grid's layout, 300 px columns, over the items, laid out 1080 x 400 px. */
    private static RecyclerView grid(Items items) {
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        grid.setLayoutManager(new StretchedGridLayoutManager(300));
        grid.setAdapter(items);
        layout(grid);
        return grid;
    }

    private static void layout(RecyclerView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 400);
    }

    @Test
    public void aGridWhoseListEmptiesShowsNoItems() {
        Items items = new Items(7);
        RecyclerView grid = grid(items);
        assertEquals(7, grid.getChildCount());

        items.count = 0;
        items.notifyDataSetChanged();
        layout(grid);
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void aGridScrolledPastTheEndOfAShorterListShowsAndScrollsIt() {
        Items items = new Items(60);
        RecyclerView grid = grid(items);
        for (int step = 0; step < 20; step++) {
            grid.scrollBy(0, 90);
        }

        items.count = 15;
        items.notifyDataSetChanged();
        layout(grid);
        grid.scrollBy(0, 50);
        assertTrue(grid.getChildCount() > 0);
        assertEquals("item 0", ((TextView) grid.getChildAt(0)).getText().toString());
    }
}
