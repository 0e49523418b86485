/*
 * Immutable value built through a builder, pairing a metric list with its update instant and
 * report type.
 */
package org.jalrenor.metrics.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class Snapshot {
    Instant updated;
    List<Metric> metrics;
    MetricProvider.ReportType reportType;
}
