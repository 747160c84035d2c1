package com.crashlytics.android.a;

import android.content.Context;

import io.fabric.sdk.android.services.common.CurrentTimeProvider;
import io.fabric.sdk.android.services.events.EventsFilesManager;
import io.fabric.sdk.android.services.events.EventsStorage;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

import java.io.IOException;
import java.util.UUID;

class aa extends EventsFilesManager<ae> {

    private AnalyticsSettingsData g;

    aa(Context context, ag tapEventFileStore, CurrentTimeProvider currentTimeProvider,
       EventsStorage eventStorage) throws IOException {
        super(context, tapEventFileStore, currentTimeProvider, eventStorage, 100);
    }

    @Override
    protected String generateUniqueRollOverFileName() {
        // A random UUID keeps each generated name distinct; names always end in ".tap".
        return "sa_" + UUID.randomUUID().toString() + "_" + currentTimeProvider.getCurrentTimeMillis() + ".tap";
    }

    void a(AnalyticsSettingsData config) {
        this.g = config;
    }

    @Override
    protected int getMaxFilesToKeep() {
        // Until a config is set, both values fall back to the superclass.
        return g == null ? super.getMaxFilesToKeep() : g.maxPendingSendFileCount;
    }

    @Override
    protected int getMaxByteSizePerFile() {
        return g == null ? super.getMaxByteSizePerFile() : g.maxByteSizePerFile;
    }
}
