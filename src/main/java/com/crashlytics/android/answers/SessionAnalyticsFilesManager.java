/*
 * Manages the files that session events are written to before they are sent, on top of the shared
 * events-file machinery with a session transform. It names each rolled-over file itself. Once a
 * settings config is set, it takes the limits on file count and per-file size from that config.
 */
package com.crashlytics.android.answers;

import android.content.Context;

import io.fabric.sdk.android.services.common.CurrentTimeProvider;
import io.fabric.sdk.android.services.events.EventsFilesManager;
import io.fabric.sdk.android.services.events.EventsStorage;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

import java.io.IOException;
import java.util.UUID;

class SessionAnalyticsFilesManager extends EventsFilesManager<SessionEvent> {

    /**
     * Null until setAnalyticsSettingsData is called. The two getters read it on every call, so a
     * new config counts from the next check.
     */
    private AnalyticsSettingsData analyticsSettingsData;

    SessionAnalyticsFilesManager(Context context, SessionEventTransform transform, CurrentTimeProvider currentTimeProvider,
                                 EventsStorage eventStorage) throws IOException {
        super(context, transform, currentTimeProvider, eventStorage, 100);
    }

    /**
     * A name is sa_, then a random UUID, an underscore, the current time in milliseconds, and
     * finally .tap.
     */
    @Override
    protected String generateUniqueRollOverFileName() {
        // A random UUID keeps each generated name distinct; names always end in ".tap".
        return "sa_" + UUID.randomUUID().toString() + "_" + currentTimeProvider.getCurrentTimeMillis() + ".tap";
    }

    void setAnalyticsSettingsData(AnalyticsSettingsData config) {
        this.analyticsSettingsData = config;
    }

    @Override
    protected int getMaxFilesToKeep() {
        // Until a config is set, both values fall back to the superclass.
        return analyticsSettingsData == null ? super.getMaxFilesToKeep() : analyticsSettingsData.maxPendingSendFileCount;
    }

    @Override
    protected int getMaxByteSizePerFile() {
        return analyticsSettingsData == null ? super.getMaxByteSizePerFile() : analyticsSettingsData.maxByteSizePerFile;
    }
}
