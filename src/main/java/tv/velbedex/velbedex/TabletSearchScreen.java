package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;

import java.util.EnumSet;

import tv.velbedex.utils.Search;

/**
 * The tablet search results screen: the live and recorded result pages of PhoneSearchScreen.
 */
public class TabletSearchScreen extends PhoneSearchScreen {

    public static Intent createIntent(Context context, String searchQuery, EnumSet<Search.ContentToSearch> contentToSearch) {
        return PhoneSearchScreen.createIntent(context, searchQuery, contentToSearch).setClass(context, TabletSearchScreen.class);
    }
}
