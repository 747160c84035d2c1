// Stand-in for Answers (com.crashlytics.android.answers.Answers), which no registry serves: the
// analytics kit. It sends nothing; each event goes to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    /**
     * Private here, while the real kit is created with new Answers() when it is set up.
     */
    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom " + event);
    }
}
