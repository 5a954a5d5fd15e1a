/*
 * Checks that ListQueryConverter.apply turns a ListFilter into the ListParam the list loads,
 * compared with equals against one built directly. A category item gives setCategory plus item
 * types from the chosen type filters. The followed item gives the favourites filter and a session
 * scope taken from the user. Followed with no user throws VerifyException.
 */
package tv.velbedex.filter;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;

import org.junit.Test;

import quince.VerifyException;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

/**
 * The browse filter's choice turned into the list query the list engine loads.
 */
public class ListQueryConverterTest {

    private final ListQueryConverter converter = new ListQueryConverter();
    /**
     * The first and fourth constructor values, "s1" and "alice", are the ones the followed query
     * uses as its session scope.
     */
    private final RemoteUser user = new RemoteUser("s1", "Alice", "Alice A", "alice", "a@example.org", null, null, null, null);

    @Test
    public void categoryQueriesItsTypesAndFollowedQueriesTheUsersChannels() {
        // Choosing LiveChannel and Recorded yields the flags true, false, true, false; the
        // category needs no user, so null is passed for it.
        assertEquals(new ListParam.Builder().setItemTypes(true, false, true, false).setCategory("how-to").build(),
                converter.apply(new ListFilter(ContentNavigationItem.how_to, null, EnumSet.of(TypeFilter.LiveChannel, TypeFilter.Recorded), null)));
        assertEquals(new ListParam.Builder().setFavoritesFilter(true).setItemTypes(true, true, false, false).setSessionScopeFilter("s1", "alice").build(),
                converter.apply(new ListFilter(ContentNavigationItem.followed, null, null, user)));
    }

    @Test(expected = VerifyException.class)
    public void followedWithoutUserIsRefused() {
        converter.apply(new ListFilter(ContentNavigationItem.followed, null, null, null));
    }
}
