/*
 * Adapts the shared time-based rolling file appender for metrics by passing a metrics-specific
 * property name to the base constructor.
 */
package org.jalrenor.metrics;

import org.jalrenor.common.logging.logback.rolling.TimeBasedRollingFileAppenderBase;

public class MetricTimeBasedRollingFileAppender extends TimeBasedRollingFileAppenderBase {

    private static final String ROLLOVER_THREAD_ENABLED_PROPERTY = "artifactory.metric.rollover.thread.enabled";

    public MetricTimeBasedRollingFileAppender() {
        super(ROLLOVER_THREAD_ENABLED_PROPERTY);
    }
}
