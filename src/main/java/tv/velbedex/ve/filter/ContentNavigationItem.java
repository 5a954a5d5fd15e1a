/*
 * Enumerates the choices shown in the category spinner. Each constant carries a flag saying
 * whether it is a browsable category, plus a string resource for its label. realName turns the
 * constant's name into the category value sent in list queries.
 */
package tv.velbedex.ve.filter;

import tv.velbedex.ve.R;

public enum ContentNavigationItem {
    /**
     * Declaration order matters: FilterView fills its spinner from values() and restores a
     * selection by ordinal, so spinner positions equal ordinals.
     */
    all(true, R.string.ve_category_all),
    entertainment(true, R.string.ve_category_entertainment),
    sports(true, R.string.ve_category_sports),
    animals(true, R.string.ve_category_animals),
    music(true, R.string.ve_category_music),
    how_to(true, R.string.ve_category_how_to),
    gaming(true, R.string.ve_category_gaming),
    religion(true, R.string.ve_category_religion),
    events(true, R.string.ve_category_events),
    technology(true, R.string.ve_category_technology),
    news(true, R.string.ve_category_news),
    allweek_24_7_broadcasts(true, R.string.ve_category_24_7),

    /**
     * These last two are not categories; ListQueryConverter turns them into user-scoped favorite
     * filters instead.
     */
    followed(false, R.string.ve_nav_followed),
    subscribed_events(false, R.string.ve_nav_subscribed);

    public final boolean isCategory;
    public final int displayNameId;

    /**
     * Drops the first "allweek_" and then swaps every underscore for a hyphen, so how_to gives
     * "how-to" and allweek_24_7_broadcasts gives "24-7-broadcasts".
     */
    public final String realName() {
        return name().replaceFirst("allweek_", "").replaceAll("_", "-");
    }

    ContentNavigationItem(boolean isCategory, int displayNameId) {
        this.isCategory = isCategory;
        this.displayNameId = displayNameId;
    }
}
