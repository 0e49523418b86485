package org.jalrenor.metrics.model;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable; fields can only be set through the builder, and unset ones stay null.
 */
@Builder
@Value
public class MetricNameCommentDetails {

    /**
     * Comment attached to the metric name.
     */
    String comment;
    /**
     * Type of the metric name
     */
    String nameType;
}
