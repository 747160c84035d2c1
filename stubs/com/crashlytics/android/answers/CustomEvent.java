// Stand-in for Answers' CustomEvent (com.crashlytics.android.answers.CustomEvent), which no
// registry serves: an event with a name and attributes. The attributes are kept by the app's
// event builder AnswersEvent.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    private final String eventName;

    public CustomEvent(String eventName) {
        if (eventName == null) {
            throw new NullPointerException("eventName must not be null");
        }
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        // Unlike Answers, custom attributes are left out of this string.
        return "{eventName:\"" + eventName + "\"}";
    }
}
