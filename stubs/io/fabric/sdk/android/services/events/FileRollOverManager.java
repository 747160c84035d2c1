// Stand-in for Fabric's FileRollOverManager (io.fabric.sdk.android.services.events.FileRollOverManager;
// not served by any registry), which the app's session analytics strategy extends.
package io.fabric.sdk.android.services.events;

/**
 * Empty here; Fabric's declares roll-over methods.
 */
public interface FileRollOverManager {
}
