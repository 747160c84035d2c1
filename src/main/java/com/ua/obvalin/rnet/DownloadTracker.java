/*
 * Returns the same immutable empty list for every URI, typed to whatever key type the calling
 * player asks for.
 */
package com.ua.obvalin.rnet;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * Tells the players which parts (stream keys) of a stream are kept on the device for offline
 * play. The app downloads no stream, so nothing is kept and every stream is played in full from
 * the network.
 */
public class DownloadTracker {

    public <K> List<K> getOfflineStreamKeys(Uri uri) {
        return Collections.emptyList();
    }
}
