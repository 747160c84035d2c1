/*
 * Collects the custom attributes of one event through chained put calls, and a subclass declares
 * itself as the type parameter so that each call returns that subclass. Every builder owns a
 * validator and an attribute store built on it, and the package reads the collected map back
 * through getCustomAttributes.
 */
package com.crashlytics.android.answers;

import java.util.Map;

/**
 * Builder for event attributes. All methods return the builder to support chaining.
 */
public abstract class AnswersEvent<T extends AnswersEvent> {
    /**
     * Each builder gets its own validator and attributes.
     */
    final AnswersEventValidator validator = new AnswersEventValidator(20, 100, io.fabric.sdk.android.Fabric.isDebuggable());

    final AnswersAttributes customAttributes = new AnswersAttributes(validator);


    /**
     * Add numerically typed event attribute
     *
     * @param key The key for the attribute
     * @param value The value for the attribute
     * @return this builder to support chaining
     */
    public T putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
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
    public T putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return (T) this;
    }

    /**
     * Package-private access to the custom attributes.
     */
    Map<String, Object> getCustomAttributes() {
        // Returns the store's own map, not a copy, so a change made through it changes this
        // builder's attributes.
        return customAttributes.attributes;
    }
}
