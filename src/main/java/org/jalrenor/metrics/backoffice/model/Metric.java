/*
 * Immutable metric holding a name, a numeric value, string labels and an epoch-millisecond
 * timestamp; the builder leaves the timestamp at 0 unless it is set.
 */
package org.jalrenor.metrics.backoffice.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder(toBuilder = true)
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class Metric {
    private final double value;
    private final String metricName;
    private final Map<String, String> labels;
    @Builder.Default
    private final long timestamp = 0;
}
