// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves: the kit host of the
// analytics kits. The stand-in kits report nothing anywhere, and it is never in debug mode.
package io.fabric.sdk.android;

public final class Fabric {

    private Fabric() {
    }

    public static boolean isDebuggable() {
        return false;
    }
}
