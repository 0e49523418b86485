/*
 * Checks DiskMetricsProvider built on the path of the temp classpath resource: its name is
 * app_disk, its refresh interval is zero, and collect gives two metrics, used first and free
 * second.
 */
package org.jalrenor.metrics.providers;

import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class DiskMetricsProviderTest {
    /**
     * getResource returns null when no temp resource is on the test classpath, and the test
     * instance then cannot be built.
     */
    DiskMetricsProvider diskMetricsProvider = new DiskMetricsProvider(ClassLoader.getSystemClassLoader().getResource("temp").getPath());

    @Test
    void getName() {
        Assertions.assertEquals("app_disk", diskMetricsProvider.getName());
    }

    @Test
    void getRefreshIntervalMillis() {
        Assertions.assertEquals(0, diskMetricsProvider.getRefreshIntervalMillis());
    }

    @Test
    void collect() {
        List<Metric> metricsList = diskMetricsProvider.collect();
        Assertions.assertEquals(2, metricsList.size());
        Assertions.assertEquals("used", metricsList.get(0).getName());
        Assertions.assertEquals("free", metricsList.get(1).getName());
    }
}
