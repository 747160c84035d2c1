// Stand-in for Fabric's CurrentTimeProvider (io.fabric.sdk.android.services.common.CurrentTimeProvider;
// not served by any registry).
package io.fabric.sdk.android.services.common;

public interface CurrentTimeProvider {

    /** The current time in milliseconds. */
    long getCurrentTimeMillis();
}
