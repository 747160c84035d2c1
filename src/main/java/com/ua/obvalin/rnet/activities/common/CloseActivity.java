/*
 * Runs AppUtils.onExit and then finishes and removes its own task inside the same onCreate, so no
 * content is ever set on this screen.
 */
package com.ua.obvalin.rnet.activities.common;

import android.app.Activity;
import android.os.Bundle;

import com.ua.obvalin.rnet.AppUtils;

/**
 * Ends the app: it is started alone in a fresh, cleared task, so finishing it and removing the
 * task leaves nothing of the app on screen.
 */
public class CloseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.onExit();
        finishAndRemoveTask();
    }
}
