// Stand-in for Answers' SearchEvent (com.crashlytics.android.answers.SearchEvent), which no
// registry serves: a search, with its query.
package com.crashlytics.android.answers;

public class SearchEvent extends com.crashlytics.android.a.d_2<SearchEvent> {

    private String query;

    public SearchEvent() {
    }

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String toString() {
        return "{query:\"" + query + "\"}";
    }
}
