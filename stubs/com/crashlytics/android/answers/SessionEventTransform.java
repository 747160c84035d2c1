// Stand-in for Answers' SessionEventTransform (com.crashlytics.android.answers.SessionEventTransform;
// not served by any registry), which the session files manager SessionAnalyticsFilesManager is given.
package com.crashlytics.android.answers;

/**
 * Empty here; Answers' class serializes session events.
 */
class SessionEventTransform {
}
