// Stand-in for Answers' session event (com.crashlytics.android.a.ae under the first commit's names;
// not served by any registry). The stand-in Answers records no sessions; only the type and its
// builder (ae.a_2) are named by the first commit's session files.
package com.crashlytics.android.a;

final class ae {

    static final class a_2 {
    }

    private ae() {
    }
}
