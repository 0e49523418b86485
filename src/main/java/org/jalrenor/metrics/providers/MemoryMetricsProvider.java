/*
 * Reports host virtual memory usage through the OSHI library. Each collect call builds a new
 * SystemInfo, takes the VirtualMemory view from its hardware layer and turns it into two BYTES
 * metrics, used and free. The remaining methods return a fixed name, a fixed description and
 * zero-valued timing settings.
 */
package org.jalrenor.metrics.providers;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.VirtualMemory;

/**
 * Provides System Memory Metrics using oshi-core
 */
public class MemoryMetricsProvider implements MetricProvider {

    @Override
    public String getName () {
        return "sys_memory";
    }

    @Override
    public String getDescription () {
        return "System Virtual Memory Metrics";
    }

    @Override
    public long getRefreshIntervalMillis () {
        return 0;
    }

    @Override
    public List<Metric> collect () {
        List<Metric> metrics = new ArrayList<>();
        // Nothing is cached between calls; every collection starts from a fresh SystemInfo held
        // only in this local variable.
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardwareInfo = systemInfo.getHardware();
        VirtualMemory virtualMemory = hardwareInfo.getMemory().getVirtualMemory();

        // Used is the in-use figure exactly as OSHI reports it, read separately from the in-use
        // value that the free metric below subtracts.
        metrics.add(Metric.builder()
                .name("used")
                .type(Metric.MetricType.BYTES)
                .description("host used virtual memory")
                .value(virtualMemory.getVirtualInUse())
                .build());
        // Free is max minus in use, e.g. 16 GB max with 10 GB in use gives 6 GB, and 0 when more
        // than the max is in use.
        metrics.add(Metric.builder()
                .name("free")
                .type(Metric.MetricType.BYTES)
                .description("host free virtual memory")
                .value(Math.max(0L, virtualMemory.getVirtualMax() - virtualMemory.getVirtualInUse()))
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
