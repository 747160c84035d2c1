/*
 * Sets up Android's stored recent-query suggestions when constructed; the authority and mode given
 * here must match the ones used when queries are saved and the provider's declaration.
 */
package com.ua.obvalin.rnet;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchActivity saves and clears under the authority
 * "SuggestionProvider" in mode DATABASE_MODE_QUERIES.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("SuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
