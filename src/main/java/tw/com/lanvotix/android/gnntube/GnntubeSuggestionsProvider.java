/*
 * Stores recent search queries for suggestions under its authority, saving the query text only
 * (DATABASE_MODE_QUERIES).
 */
package tw.com.lanvotix.android.gnntube;

import android.content.SearchRecentSuggestionsProvider;

public class GnntubeSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "tw.com.lanvotix.android.gnntube.GnntubeSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public GnntubeSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
