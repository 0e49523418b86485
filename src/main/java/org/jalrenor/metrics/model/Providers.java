/*
 * Builds the fixed default provider set: a disk provider given the home directory, then CPU and
 * memory providers, in a fresh mutable list on each call.
 */
package org.jalrenor.metrics.model;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.metrics.providers.CPUMetricsProvider;
import org.jalrenor.metrics.providers.DiskMetricsProvider;
import org.jalrenor.metrics.providers.MemoryMetricsProvider;

public class Providers {

    private Providers(){}

    public static List<MetricProvider> getPredefinedProviders(String homeDir) {
        List<MetricProvider> providers = new ArrayList<>();
        providers.add(new DiskMetricsProvider(homeDir));
        providers.add(new CPUMetricsProvider());
        providers.add(new MemoryMetricsProvider());
        return providers;
    }
}
