/*
 * Checks MemoryMetricsProvider's name sys_memory, its zero refresh interval and the two metrics
 * that collect returns, used then free, each without labels, with a description and not negative.
 * A further test intercepts construction of oshi's SystemInfo during collect to feed it more
 * virtual memory in use than the maximum.
 */
package org.jalrenor.metrics.providers;

import static org.fest.assertions.Assertions.assertThat;

import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

import oshi.SystemInfo;

public class MemoryMetricsProviderTest {
    MemoryMetricsProvider memoryMetricsProvider = new MemoryMetricsProvider();

    @Test
    public void testMemMetricName() {
        Assertions.assertEquals("sys_memory", memoryMetricsProvider.getName());
    }

    @Test
    public void testGetRefreshRate() {
        Assertions.assertEquals(0, memoryMetricsProvider.getRefreshIntervalMillis());
    }

    @Test
    public void testCollect() {
        List<Metric> metricsMem = memoryMetricsProvider.collect();
        Assertions.assertEquals(2, metricsMem.size());

        Assertions.assertEquals("used", metricsMem.get(0).getName());
        Assertions.assertTrue(metricsMem.get(0).getLabels().isEmpty());
        Assertions.assertEquals("host used virtual memory", metricsMem.get(0).getDescription());
        // The values depend on the machine running the test, so only a lower bound of zero is
        // asserted.
        assertThat(metricsMem.get(0).getValue().doubleValue()).isGreaterThanOrEqualTo(0.0);

        Assertions.assertEquals("free", metricsMem.get(1).getName());
        Assertions.assertTrue(metricsMem.get(1).getLabels().isEmpty());
        Assertions.assertEquals("host free virtual memory", metricsMem.get(1).getDescription());
        assertThat(metricsMem.get(1).getValue().doubleValue()).isGreaterThanOrEqualTo(0.0);
    }

    @Test
    public void testCollectWithMoreInUseThanMax() {
        // With overcommit, the memory in use can exceed the commit limit; free is then zero.
        try (MockedConstruction<SystemInfo> systemInfo = Mockito.mockConstruction(SystemInfo.class,
                Mockito.withSettings().defaultAnswer(Mockito.RETURNS_DEEP_STUBS), (mock, context) -> {
                    // Deep stubs make each call in the chain return a mock, so only the final
                    // getters need values: a maximum of 4 and 6 in use.
                    Mockito.when(mock.getHardware().getMemory().getVirtualMemory().getVirtualMax()).thenReturn(4L);
                    Mockito.when(mock.getHardware().getMemory().getVirtualMemory().getVirtualInUse()).thenReturn(6L);
                })) {
            // The provider was built before the try block, so this works only because collect
            // constructs its SystemInfo during the call; index 1 is the free metric.
            Assertions.assertEquals(0L, memoryMetricsProvider.collect().get(1).getValue());
        }
    }
}
