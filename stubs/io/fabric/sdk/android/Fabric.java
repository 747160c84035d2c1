// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves: starts the given
// kits for the app. The stand-in kits report nothing anywhere (they write to the log), and it is
// never in debug mode.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public final class Fabric {

    private static volatile Fabric singleton;

    private final Context context;
    private final Collection<Kit> kits;

    private Fabric(Context context, Kit... kits) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(context, kits);
                    for (Kit kit : kits) {
                        Log.i("Fabric", "Initializing " + kit.getIdentifier() + " [Version: " + kit.getVersion() + "]");
                    }
                }
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static boolean isDebuggable() {
        return false;
    }

    public Collection<Kit> getKits() {
        return kits;
    }
}
