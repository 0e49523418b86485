/*
 * Reports used and free bytes for the disk device that holds the directory given at construction.
 * Each collect call builds a new File for that path, asks it for total and free space, and returns
 * two BYTES metrics; the other methods return fixed values.
 */
package org.jalrenor.metrics.providers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * Provides disk usage metrics for the device holding the given directory - using File.getTotalSpace() and
 * File.getFreeSpace(), actual implementation depends on OS API support.
 */
public class DiskMetricsProvider implements MetricProvider {
    /**
     * Read only in collect; the constructor does not check that the path exists.
     */
    private final String homeDir;

    public DiskMetricsProvider (String homeDir) {
        this.homeDir = homeDir;
    }

    @Override
    public String getName () {
        return "app_disk";
    }

    @Override
    public String getDescription () {
        return "Disk Usage Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis () {
        return 0;
    }

    @Override
    public List<Metric> collect () {
        List<Metric> metrics = new ArrayList<>();

        File file = new File(homeDir);
        // Used is total minus free, e.g. 500 GB total with 120 GB free gives 380 GB; for a path
        // that names no partition both calls return 0, so used is 0.
        metrics.add(Metric.builder()
                .name("used")
                .type(Metric.MetricType.BYTES)
                .description("used bytes for app home directory disk device")
                .value(Math.subtractExact(file.getTotalSpace(), file.getFreeSpace()))
                .build());
        // Free space is read again here, so used plus free can differ from the total if the disk
        // changes between the calls.
        metrics.add(Metric.builder()
                .name("free")
                .type(Metric.MetricType.BYTES)
                .description("free bytes for app home directory disk device")
                .value(file.getFreeSpace())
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
