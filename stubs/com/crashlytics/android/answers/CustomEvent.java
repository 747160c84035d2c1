// Stand-in for Answers' CustomEvent (com.crashlytics.android.answers.CustomEvent), which no
// registry serves: an event with a name and attributes. The attributes are kept by the first
// commit's event builder com.crashlytics.android.a.d_2.
package com.crashlytics.android.answers;

public class CustomEvent extends com.crashlytics.android.a.d_2<CustomEvent> {

    private final String eventName;

    public CustomEvent(String eventName) {
        if (eventName == null) {
            throw new NullPointerException("eventName must not be null");
        }
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return a(key, value);
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        return a(key, value);
    }

    @Override
    public String toString() {
        return "{eventName:\"" + eventName + "\"}";
    }
}
