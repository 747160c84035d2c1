// Stand-in for Answers' event-attribute validator (com.crashlytics.android.a.e under the first
// commit's names; not served by any registry): limits the number of attributes and the length of
// their text, and drops null keys or values (failing fast instead when asked).
package com.crashlytics.android.a;

import android.util.Log;

import java.util.Map;

class e {

    final int a;
    final int b;
    final boolean c;

    e(int maxNumAttributes, int maxStringLength, boolean failFast) {
        this.a = maxNumAttributes;
        this.b = maxStringLength;
        this.c = failFast;
    }

    /** The text cut to the longest length allowed. */
    String a(String value) {
        if (value.length() > b) {
            return value.substring(0, b);
        }
        return value;
    }

    /** Whether the object is null, which is reported (or thrown when failing fast). */
    boolean a(Object object, String paramName) {
        if (object == null) {
            if (c) {
                throw new NullPointerException(paramName + " must not be null");
            }
            Log.w("Answers", paramName + " must not be null");
            return true;
        }
        return false;
    }

    /** Whether the attributes are full, so that a new key cannot be added. */
    boolean a(Map<String, Object> attributes, String key) {
        if (attributes.size() >= a && !attributes.containsKey(key)) {
            Log.w("Answers", "Limit of " + a + " attributes reached, skipping attribute");
            return true;
        }
        return false;
    }
}
