package com.crashlytics.android.a;

import io.fabric.sdk.android.services.events.FileRollOverManager;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

interface ad extends FileRollOverManager {

    void a();

    /**
     * Implementations receive the config together with a user string.
     */
    void a(AnalyticsSettingsData config, String user);

    void a(ae.a_2 takeAction);

    void b();
}
