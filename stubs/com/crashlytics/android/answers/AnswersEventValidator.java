// Stand-in for Answers' AnswersEventValidator (com.crashlytics.android.answers.AnswersEventValidator;
// not served by any registry): limits the number of attributes and the length of
// their text, and drops null keys or values (failing fast instead when asked).
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.Map;

class AnswersEventValidator {

    final int maxNumAttributes;
    final int maxStringLength;
    final boolean failFast;

    AnswersEventValidator(int maxNumAttributes, int maxStringLength, boolean failFast) {
        this.maxNumAttributes = maxNumAttributes;
        this.maxStringLength = maxStringLength;
        this.failFast = failFast;
    }

    /** The text cut to the longest length allowed. */
    String limitStringLength(String value) {
        if (value.length() > maxStringLength) {
            return value.substring(0, maxStringLength);
        }
        return value;
    }

    /** Whether the object is null, which is reported (or thrown when failing fast). */
    boolean isNull(Object object, String paramName) {
        if (object == null) {
            if (failFast) {
                throw new NullPointerException(paramName + " must not be null");
            }
            Log.w("Answers", paramName + " must not be null");
            return true;
        }
        return false;
    }

    /** Whether the attributes are full, so that a new key cannot be added. */
    boolean isFullMap(Map<String, Object> attributes, String key) {
        if (attributes.size() >= maxNumAttributes && !attributes.containsKey(key)) {
            Log.w("Answers", "Limit of " + maxNumAttributes + " attributes reached, skipping attribute");
            return true;
        }
        return false;
    }
}
