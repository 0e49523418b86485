package org.jalrenor.metrics.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable; the value is kept as the Number given, so it prints as that type prints. Labels are
 * an empty map when the builder sets none; other unset fields stay null.
 */
@Builder
@Value
public class Metric {
    String name;
    String description;
    MetricType type;
    Number value;
    @Builder.Default
    Map<String, Object> labels = Map.of();
    List<Metric> children;

    public enum MetricType {
        BYTES, GAUGE, RATIO, COUNTER, SECONDS, COUNT_COUNTER, SUM, SUMMARY, CHILD
    }
}
