package com.crashlytics.android.a;

import java.util.Map;

/**
 * Builder for event attributes. All methods return the builder to support chaining.
 */
public abstract class d_2<T extends d_2> {
    /**
     * Each builder gets its own b and c, and c is built around b.
     */
    final e b = new e(20, 100, io.fabric.sdk.android.Fabric.isDebuggable());

    final c_2 c = new c_2(b);


    /**
     * Add numerically typed event attribute
     *
     * @param key The key for the attribute
     * @param value The value for the attribute
     * @return this builder to support chaining
     */
    public T a(String key, Number value) {
        c.a(key, value);
        // Unchecked cast: a subclass must declare itself as T so that chaining keeps its type.
        return (T) this;
    }

    /**
     * Add string typed event attribute
     *
     * @param key The key for the attribute
     * @param value The value for the attribute
     * @return this builder to support chaining
     */
    public T a(String key, String value) {
        c.a(key, value);
        return (T) this;
    }

    /**
     * Package-private access to the attributes held in c.b.
     */
    Map<String, Object> b() {
        return c.b;
    }
}
