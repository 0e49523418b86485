/*
 * Checks CPUMetricsProvider: its name is sys_cpu, its refresh interval is zero, and one collect
 * call yields a single metric with no labels and the description Total cpu load ratio.
 */
package org.jalrenor.metrics.providers;

import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class CPUMetricsProviderTest {
    /**
     * JUnit creates a new test instance per method, so each test gets its own provider.
     */
    CPUMetricsProvider cpuMetricsProvider = new CPUMetricsProvider();

    @Test
    public void testCPUMetricName() {
        Assertions.assertEquals("sys_cpu", cpuMetricsProvider.getName());
    }

    @Test
    public void testGetRefreshRate() {
        Assertions.assertEquals(0, cpuMetricsProvider.getRefreshIntervalMillis());
    }

    @Test
    public void testCollect() {
        List<Metric> metricsCPU = cpuMetricsProvider.collect();
        Assertions.assertEquals(1, metricsCPU.size());

        Assertions.assertEquals("", metricsCPU.get(0).getName());
        Assertions.assertTrue(metricsCPU.get(0).getLabels().isEmpty());
        Assertions.assertEquals("Total cpu load ratio", metricsCPU.get(0).getDescription());
    }
}
