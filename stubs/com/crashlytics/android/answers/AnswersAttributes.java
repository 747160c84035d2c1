// Stand-in for Answers' AnswersAttributes (com.crashlytics.android.answers.AnswersAttributes; not
// served by any registry): the attributes of one event, checked by the AnswersEventValidator.
package com.crashlytics.android.answers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AnswersAttributes {

    final AnswersEventValidator validator;
    final Map<String, Object> attributes = new ConcurrentHashMap<>();

    AnswersAttributes(AnswersEventValidator validator) {
        this.validator = validator;
    }

    void put(String key, String value) {
        if (!validator.isNull(key, "key") && !validator.isNull(value, "value")) {
            putAttribute(validator.limitStringLength(key), validator.limitStringLength(value));
        }
    }

    void put(String key, Number value) {
        if (!validator.isNull(key, "key") && !validator.isNull(value, "value")) {
            putAttribute(validator.limitStringLength(key), value);
        }
    }

    private void putAttribute(String key, Object value) {
        if (!validator.isFullMap(attributes, key)) {
            attributes.put(key, value);
        }
    }
}
