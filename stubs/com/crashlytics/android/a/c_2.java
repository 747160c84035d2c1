// Stand-in for Answers' event attributes (com.crashlytics.android.a.c_2 under the first commit's
// names; not served by any registry): the attributes of one event, checked by the validator e.
package com.crashlytics.android.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class c_2 {

    final e a;
    final Map<String, Object> b = new ConcurrentHashMap<>();

    c_2(e validator) {
        this.a = validator;
    }

    void a(String key, String value) {
        if (!a.a(key, "key") && !a.a(value, "value")) {
            a(a.a(key), (Object) a.a(value));
        }
    }

    void a(String key, Number value) {
        if (!a.a(key, "key") && !a.a(value, "value")) {
            a(a.a(key), (Object) value);
        }
    }

    private void a(String key, Object value) {
        if (!a.a(b, key)) {
            b.put(key, value);
        }
    }
}
