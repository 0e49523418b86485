/*
 * Feature schema that adds a numeric value, a success flag and string labels. Four constructors
 * each pass name, domain and action to the superclass, then set successively more of the extra
 * fields; any left unset keep Java defaults of zero, false or null.
 */
package org.jalrenor.metrics.model;

import java.util.Map;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code compare the superclass fields as well as these three.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TrackingSchema extends FeatureSchema {
    private double value;
    @Nullable private boolean success;
    @Nullable private Map<String, String> labels;

    public TrackingSchema(String featureName, String domain, String action) {
        super(featureName, domain, action);
    }

    public TrackingSchema(String featureName, String domain, String action, double value) {
        super(featureName, domain, action);
        this.value = value;
    }

    public TrackingSchema(String featureName, String domain, String action, double value, boolean success) {
        super(featureName, domain, action);
        this.value = value;
        this.success = success;
    }

    public TrackingSchema(String featureName, String domain, String action, double value, boolean success, Map<String, String> labels) {
        super(featureName, domain, action);
        this.value = value;
        this.success = success;
        this.labels = labels;
    }
}
