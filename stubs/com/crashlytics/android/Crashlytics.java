// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves: the
// crash-report kit. It sends nothing; a logged exception goes to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Unlike the real class, whose public constructor apps call to set the kit up, this stub
     * cannot be instantiated.
     */
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
