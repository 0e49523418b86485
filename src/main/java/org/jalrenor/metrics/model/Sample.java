/*
 * Wraps a map of named values; getSampleValue casts the looked-up value to the caller's expected
 * type.
 */
package org.jalrenor.metrics.model;

import java.util.HashMap;
import java.util.Map;

public class Sample<T> {
    private Map<String, T> value = new HashMap<>();

    public Sample(String key, T value) {
        this.value.put(key, value);
    }

    /**
     * The given map is stored as is, not copied.
     */
    public Sample(Map<String, T> sample) {
        this.value = sample;
    }

    public Map<String, T> getSampleValues() {
        return this.value;
    }

    @SuppressWarnings("unchecked")
    public <V> V getSampleValue(String valueKey) {
        return (V) this.value.get(valueKey);
    }

}
