package org.jalrenor.metrics.backoffice.aggregation;

import java.util.Locale;

/**
 * Aggregation functions a metrics config can name; NONE writes the metrics raw.
 */
public enum AggregatorFunction {
    SUM, COUNT, MIN, MAX, AVG, NONE;

    /**
     * The text written to the __aggregation_function label, e.g. "avg".
     */
    public String value() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads a config's aggregation_function text, ignoring case; null or unknown text gives NONE.
     */
    public static AggregatorFunction toEnum(String text) {
        for (AggregatorFunction function : values()) {
            if (function.name().equalsIgnoreCase(text)) {
                return function;
            }
        }
        return NONE;
    }
}
