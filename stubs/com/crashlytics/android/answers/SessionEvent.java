// Stand-in for Answers' SessionEvent (com.crashlytics.android.answers.SessionEvent; not served by
// any registry). The stand-in Answers records no sessions; only the type and its Builder are named
// by the app's session files.
package com.crashlytics.android.answers;

final class SessionEvent {

    /**
     * Empty here; Answers' Builder builds SessionEvent instances.
     */
    static final class Builder {
    }

    private SessionEvent() {
    }
}
