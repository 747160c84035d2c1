// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), which no registry serves: one of the
// services (crash reports, analytics) that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();

    public abstract String getVersion();
}
