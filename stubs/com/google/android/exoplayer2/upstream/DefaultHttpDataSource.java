// Stand-in for ExoPlayer 2.8's DefaultHttpDataSource (com.google.android.exoplayer2.upstream),
// which no registry serves: an HTTP data source with its user agent and request properties.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpDataSource implements HttpDataSource {

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final Map<String, String> requestProperties = new HashMap<>();

    public DefaultHttpDataSource(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }
}
