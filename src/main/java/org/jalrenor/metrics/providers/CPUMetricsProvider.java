/*
 * Reports a single host CPU reading. Each collect call asks the JVM's operating-system MXBean for
 * the system load average and wraps it in one RATIO metric in a new list. The remaining methods
 * return a fixed name, a fixed description and zero-valued timing settings.
 */
package org.jalrenor.metrics.providers;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * Provides System CPU Metrics.
 */
public class CPUMetricsProvider implements MetricProvider {
    @Override
    public String getName () {
        return "sys_cpu";
    }

    @Override
    public String getDescription () {
        return "System CPU Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis () {
        return 0;
    }

    @Override
    public List<Metric> collect () {
        List<Metric> metrics = new ArrayList<>();
        // The platform bean returns a negative value where no load average is available, and that
        // value is passed on unchanged.
        metrics.add(Metric.builder()
                .name("")
                .type(Metric.MetricType.RATIO)
                .description("Total cpu load ratio")
                .value(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage())
                .build());

        return metrics;
    }

    @Override
    public ReportType getReportType () {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis () {
        return 0;
    }
}
