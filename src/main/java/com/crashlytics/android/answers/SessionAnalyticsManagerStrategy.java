/*
 * Declares what a session analytics manager adds to file roll-over: taking events from builders,
 * sending or deleting what is stored, and taking a new settings config.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.services.events.FileRollOverManager;
import io.fabric.sdk.android.services.settings.AnalyticsSettingsData;

interface SessionAnalyticsManagerStrategy extends FileRollOverManager {

    void deleteAllEvents();

    /**
     * Implementations receive the config together with a protocol-and-host override.
     */
    void setAnalyticsSettingsData(AnalyticsSettingsData config, String protocolAndHostOverride);

    void processEvent(SessionEvent.Builder builder);

    void sendEvents();
}
