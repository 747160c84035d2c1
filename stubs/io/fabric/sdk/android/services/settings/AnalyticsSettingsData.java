// Stand-in for Fabric's AnalyticsSettingsData (io.fabric.sdk.android.services.settings.AnalyticsSettingsData;
// not served by any registry): maxByteSizePerFile is the size limit of one events file in bytes,
// maxPendingSendFileCount the number of files to keep.
package io.fabric.sdk.android.services.settings;

public class AnalyticsSettingsData {

    public final int maxByteSizePerFile;
    public final int maxPendingSendFileCount;

    public AnalyticsSettingsData(int maxByteSizePerFile, int maxPendingSendFileCount) {
        this.maxByteSizePerFile = maxByteSizePerFile;
        this.maxPendingSendFileCount = maxPendingSendFileCount;
    }
}
