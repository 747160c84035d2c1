// Stand-in for Fabric's EventsFilesManager (io.fabric.sdk.android.services.events.EventsFilesManager;
// not served by any registry): the base of the app's session analytics files manager. It names the
// roll-over files (generateUniqueRollOverFileName()) and limits how many it keeps
// (getMaxFilesToKeep()) and how large each grows (getMaxByteSizePerFile()).
package io.fabric.sdk.android.services.events;

import android.content.Context;

import io.fabric.sdk.android.services.common.CurrentTimeProvider;

import java.io.IOException;

public abstract class EventsFilesManager<T> {

    /** Default size limit of one events file, in bytes. */
    public static final int MAX_BYTE_SIZE_PER_FILE = 8000;

    protected final Context context;
    protected final CurrentTimeProvider currentTimeProvider;
    protected final EventsStorage eventStorage;
    private final int maxFilesToKeep;

    /**
     * The transform is ignored and nothing is written here; Fabric's manager turns events into
     * bytes with it and writes them to storage.
     */
    protected EventsFilesManager(Context context, Object transform, CurrentTimeProvider currentTimeProvider,
                                 EventsStorage eventStorage, int maxFilesToKeep) throws IOException {
        this.context = context.getApplicationContext();
        this.currentTimeProvider = currentTimeProvider;
        this.eventStorage = eventStorage;
        this.maxFilesToKeep = maxFilesToKeep;
    }

    /** A new, unique name for the next roll-over file. */
    protected abstract String generateUniqueRollOverFileName();

    /** How many roll-over files are kept. */
    protected int getMaxFilesToKeep() {
        return maxFilesToKeep;
    }

    /** The size limit of one file, in bytes. */
    protected int getMaxByteSizePerFile() {
        return MAX_BYTE_SIZE_PER_FILE;
    }
}
