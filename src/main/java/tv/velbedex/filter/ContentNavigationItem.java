package tv.velbedex.filter;

import tv.velbedex.velbedex.R;

/**
 * Defines the {@link tv.velbedex.filter.FilterView} spinner contents.
 */
public enum ContentNavigationItem {
    /**
     * Keep the declaration order. FilterView feeds values() to the spinner and restores the
     * spinner position with ordinal().
     */
    all(
            true, R.string.ve_category_all
    ),
    entertainment(
            true, R.string.ve_category_entertainment
    ),
    sports(
            true, R.string.ve_category_sports
    ),
    animals(
            true, R.string.ve_category_animals
    ),
    music(
            true, R.string.ve_category_music
    ),
    how_to(
            true, R.string.ve_category_how_to
    ),
    gaming(
            true, R.string.ve_category_gaming
    ),
    religion(
            true, R.string.ve_category_religion
    ),
    events(
            true, R.string.ve_category_events
    ),
    technology(
            true, R.string.ve_category_technology
    ),
    news(
            true, R.string.ve_category_news
    ),
    allweek_24_7_broadcasts(
            true, R.string.ve_category_24_7
    ),
    /**
     * Non-category items need a logged-in user. ListQueryConverter supports only followed and
     * subscribed_events among them.
     */
    followed(
            false, R.string.ve_nav_followed
    ),
    subscribed_events(
            false, R.string.ve_nav_subscribed
    );

    /**
     * True if the enum's name matches the category on the search endpoint, else its name stays the entry point on the menu.
     */
    public final boolean isCategory;

    /**
     * Used for the spinner option title label.
     */
    public final int displayNameId;

    ContentNavigationItem(boolean isCategory, int displayNameId) {
        this.isCategory = isCategory;
        this.displayNameId = displayNameId;
    }

    /**
     * Returns the value of the searched category name.
     *
     * @return e.g. allweek_24_7_broadcasts will be '24-7-broadcasts'
     */
    public final String realName() {
        // Only the first "allweek_" is removed, and every underscore becomes a hyphen: how_to
        // gives "how-to", allweek_24_7_broadcasts gives "24-7-broadcasts".
        return name().replaceFirst("allweek_", "").replaceAll("_", "-");
    }

}
