/*
 * The tests build PhoneUpcomingActivity, find its CategorySelectorFragmentCompat menu and its
 * upcoming list through ContentScreens, and act on their list rows by position. Menu rows are made
 * through the adapter and told apart by their tags, a Category or a StaticMenuItem. Started
 * screens are read from the activity's shadow, and the quick actions popup is reached by
 * reflection through two private fields. Server data comes from ServerState.store(); one test
 * trims its categories and puts them back in a finally block so later tests see the full set.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Store;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.activity.PhoneUpcomingActivity;
import tv.velbedex.channel.Channel;
import tv.velbedex.filter.ContentNavigationItem;
import tv.velbedex.list.Category;
import tv.velbedex.list.CategorySelectorFragmentCompat;
import tv.velbedex.list.PhoneListFragmentUpcoming;
import tv.velbedex.list.StaticMenuItem;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.ServerState;
import tv.velbedex.qt.QuickActionPopupHelper;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The fly-in menu of the list screens (login, my videos, the server's categories) and the quick
 * actions popup of a list item.
 */
@RunWith(RobolectricTestRunner.class)
public class FlyInMenuTest {

    /** The menu rows, as the list binds them, once it holds at least {@code count}. */
    private static List<View> rows(AbsListView list, int count) throws InterruptedException {
        List<View> rows = new ArrayList<>();
        // The count is awaited because the categories load from the server after the screen is set
        // up.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time, and every row is
            // kept, so a row's index in the list is its adapter position.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static View row(List<View> rows, String label) {
        for (View row : rows) {
            Object tag = row.getTag();
            // Rows without a Category or StaticMenuItem tag, such as the header and footer, never
            // match; a missing label fails the test rather than returning null.
            if ((tag instanceof Category && label.equals(((Category) tag).name))
                    || (tag instanceof StaticMenuItem && label.equals(((StaticMenuItem) tag).getTitle()))) {
                return row;
            }
        }
        throw new AssertionError("No row " + label);
    }

    /** The popup the list's quick action helper shows now. */
    private static android.support.v7.widget.PopupMenu popup(Object list) throws ReflectiveOperationException {
        // The field is looked up on PhoneListFragmentBase, so any subclass instance passed as list
        // works.
        Field helperField = tv.velbedex.list.PhoneListFragmentBase.class.getDeclaredField("popupMenu");
        helperField.setAccessible(true);
        // The helper holds the popup it shows now, so this must be read after the click that opens
        // it.
        Object helper = helperField.get(list);
        Field popupField = QuickActionPopupHelper.class.getDeclaredField("popupMenu");
        popupField.setAccessible(true);
        return (android.support.v7.widget.PopupMenu) popupField.get(helper);
    }

    @Test
    public void menuOpensLoginAndTheBrowseScreenOfACategory() throws Exception {
        LocalServer.url();
        Store store = ServerState.store();
        PhoneUpcomingActivity screen = Robolectric.buildActivity(PhoneUpcomingActivity.class,
                PhoneUpcomingActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        CategorySelectorFragmentCompat menu = ContentScreens.fragment(screen, CategorySelectorFragmentCompat.class);
        AbsListView list = ContentScreens.listView(menu.getView());
        // Login, my videos and the server's categories, with the header and footer rows.
        List<View> rows = rows(list, store.categories.size() + 4);

        View login = row(rows, screen.getString(R.string.login_title));
        // Since rows are in adapter order, indexOf gives the position the list expects.
        list.performItemClick(login, rows.indexOf(login), 0);
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // peek leaves the intent queued while get removes it, so the later wait at the category
        // click sees only the browse screen's intent.
        assertEquals(PhoneLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        View howTo = row(rows, "How to");
        list.performItemClick(howTo, rows.indexOf(howTo), 0);
        // The chosen category is held statically and is set by the click itself, before the browse
        // screen starts.
        assertEquals("how-to", CategorySelectorFragmentCompat.getCategory().id);
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhoneBrowseScreen.class.getName(), browse.getComponent().getClassName());

        // The browse screen opens on the pick: its spinner shows it, its grid lists only it.
        PhoneBrowseScreen browseScreen = Robolectric.buildActivity(PhoneBrowseScreen.class, browse).setup().get();
        // The spinner's positions follow the order of ContentNavigationItem, so how-to's ordinal
        // is its position.
        assertEquals(ContentNavigationItem.how_to.ordinal(), ((Spinner) browseScreen.findViewById(R.id.category_spinner)).getSelectedItemPosition());
        // The first live channel without a password inside how-to, and the first one outside it;
        // get throws if the store holds none of either.
        String picked = store.channels.stream().filter(c -> c.live && c.password == null && c.category.equals("how-to")).findFirst().get().title;
        String other = store.channels.stream().filter(c -> c.live && c.password == null && !c.category.equals("how-to")).findFirst().get().title;
        List<String> titles = PhoneBrowseScreenTest.titles(browseScreen.findViewById(R.id.content), picked);
        assertTrue(titles.toString(), titles.contains(picked) && !titles.contains(other));
    }

    @Test
    public void menuFillsWithFewerRowsThanTheFirstCommit() throws Exception {
        LocalServer.url();
        Store store = ServerState.store();
        // The full list is copied before trimming so it can be put back, in the same order,
        // afterwards.
        List<Store.Category> all = new ArrayList<>(store.categories);
        // The store's monitor is held while its list changes; the restore takes it the same way.
        synchronized (store) {
            // Keeps only the first four categories.
            store.categories.subList(4, all.size()).clear();
        }
        try {
            PhoneUpcomingActivity screen = Robolectric.buildActivity(PhoneUpcomingActivity.class,
                    PhoneUpcomingActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
            AbsListView list = ContentScreens.listView(ContentScreens.fragment(screen, CategorySelectorFragmentCompat.class).getView());
            // Eight rows are the four categories plus login, my videos, the header and the footer;
            // the Category rows must carry the four ids in the server's order.
            assertEquals(all.subList(0, 4).stream().map(c -> c.urlid).collect(Collectors.toList()), rows(list, 8).stream()
                    .filter(r -> r.getTag() instanceof Category).map(r -> ((Category) r.getTag()).id).collect(Collectors.toList()));
        } finally {
            synchronized (store) {
                // Restored in the finally block, so a failed assertion does not leave other tests
                // with four categories.
                store.categories.clear();
                store.categories.addAll(all);
            }
        }
    }

    @Test
    public void quickActionAttendsAnEvent() throws Exception {
        ChatTesting.login("dave", "dave1234");
        try {
            PhoneUpcomingActivity screen = Robolectric.buildActivity(PhoneUpcomingActivity.class,
                    PhoneUpcomingActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
            PhoneListFragmentUpcoming all = null;
            for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // An exact class match skips subclasses, unlike ContentScreens.fragment, and the
                // last matching fragment wins.
                if (f.getClass() == PhoneListFragmentUpcoming.class) all = (PhoneListFragmentUpcoming) f;
            }
            // Waits until the list holds at least four events.
            List<Channel> events = ContentScreens.items(all, 4);
            int position = -1;
            for (int i = 0; i < events.size(); i++) {
                // If no event is titled Cake week, position stays -1 and the get below throws.
                if (events.get(i).title.equals("Cake week")) position = i;
            }
            Channel cakeWeek = events.get(position);
            AbsListView list = ContentScreens.listView(all.getView());

            // The item's menu button opens the popup; attend follows the event.
            list.getAdapter().getView(position, null, list).findViewById(R.id.media_item_context_menu).performClick();
            // The attend action is the popup's last item.
            Menu actions = popup(all).getMenu();
            assertEquals(screen.getString(R.string.quick_action_attend), actions.getItem(actions.size() - 1).getTitle().toString());
            // Flags of 0 run the item as if it were picked from the menu.
            actions.performIdentifierAction(actions.getItem(actions.size() - 1).getItemId(), 0);
            // The same Channel object the adapter holds is polled, then the server's count for
            // event 7001 is checked.
            until(() -> cakeWeek.isFollowed);
            assertEquals(1, PhoneUpcomingActivityTest.attended(7001));

            // Now the popup offers unattend instead.
            list.getAdapter().getView(position, null, list).findViewById(R.id.media_item_context_menu).performClick();
            // A new row view is clicked, and the helper then holds a new popup, so it is read
            // again.
            actions = popup(all).getMenu();
            assertEquals(screen.getString(R.string.quick_action_unattend), actions.getItem(actions.size() - 1).getTitle().toString());
            actions.performIdentifierAction(actions.getItem(actions.size() - 1).getItemId(), 0);
            // Unattending clears isFollowed, and the server's count returns to zero.
            until(() -> !cakeWeek.isFollowed);
            assertEquals(0, PhoneUpcomingActivityTest.attended(7001));
        } finally {
            ChatTesting.logout();
        }
    }
}
