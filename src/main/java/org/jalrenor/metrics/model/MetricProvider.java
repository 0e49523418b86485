/*
 * Contract for a metrics source whose collect returns Metric lists; isAllowedInSaas defaults to
 * false unless a provider overrides it.
 */
package org.jalrenor.metrics.model;

import java.util.List;

public interface MetricProvider {
    default boolean isAllowedInSaas() {
        return false;
    }

    String getName();
    String getDescription();
    long getRefreshIntervalMillis();
    List<Metric> collect();

    ReportType getReportType();
    long getLastUpdatedMillis();

    enum ReportType {
        CONTINUOUS, DEDUPED
    }
}
