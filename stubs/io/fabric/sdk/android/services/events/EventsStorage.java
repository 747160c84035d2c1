// Stand-in for Fabric's EventsStorage (io.fabric.sdk.android.services.events.EventsStorage; not
// served by any registry), which an events files manager is given.
package io.fabric.sdk.android.services.events;

/**
 * Empty here; Fabric's declares file storage methods.
 */
public interface EventsStorage {
}
