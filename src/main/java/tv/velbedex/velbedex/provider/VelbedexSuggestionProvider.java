/*
 * Content provider that stores recent search queries for suggestions; the constructor registers
 * this authority and query mode with the base class.
 */
package tv.velbedex.velbedex.provider;

import android.content.SearchRecentSuggestionsProvider;

public class VelbedexSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final int MODE = DATABASE_MODE_QUERIES;
    public static final String AUTHORITY = "tv.velbedex.velbedex.provider.VelbedexSuggestionProvider";

    public VelbedexSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
