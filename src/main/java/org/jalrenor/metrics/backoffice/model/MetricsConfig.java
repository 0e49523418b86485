/*
 * Immutable settings for one metric, mapped to snake_case JSON keys such as group_by_fields;
 * toBuilder copies it with changes.
 */
package org.jalrenor.metrics.backoffice.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@AllArgsConstructor
@Builder(toBuilder = true)
public class MetricsConfig {

    String type;
    String metricName;
    List<String> groupByFields;
    List<String> anonymizeFields;
    String aggregationFunction;
    /**
     * Primitive, so unlike the other fields it is never null.
     */
    long throttling;
}
