// Stand-in for Answers' session-event file transform (com.crashlytics.android.a.ag under the first
// commit's names; not served by any registry), which the session files manager aa is given.
package com.crashlytics.android.a;

class ag {
}
