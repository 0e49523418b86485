package org.jalrenor.metrics.backoffice.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * JSON keys are snake_case, e.g. max_chars_per_metric. There is no toBuilder here, so a changed
 * copy must be rebuilt field by field.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@AllArgsConstructor
@Builder
public class MetricsConfigs {
    MetricsConfig defaultConfig;
    Collection<MetricsConfig> metricsConfigs;

    long aggregationPeriodMinutes;

    // Set to true if jpd is connected, false otherwise.
    boolean jpdConnected;

    // Maximum number of characters per aggregated metric.
    long maxCharsPerMetric;
}
