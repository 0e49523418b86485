/*
 * Names the four metric kinds: raw and aggregated, for analytics and consumption.
 */
package org.jalrenor.metrics.backoffice;

public enum MetricsType {
    RAW_ANALYTICS,
    AGGREGATED_ANALYTICS,
    RAW_CONSUMPTION,
    AGGREGATED_CONSUMPTION
}
