/*
 * Drives ProviderProcessor directly, with no scheduler, by calling call() and then inspecting the
 * maps it was given. syncedMap, keyed by provider name, receives each provider's snapshot;
 * lastUpdated is passed alongside it and reused when a new processor is built over the same maps.
 * The real CPU provider is CONTINUOUS and gains a metric on every call. A stubbed DEDUPED provider
 * gains one only when its last-updated time moves forward. The final constructor argument selects
 * the API-request path, which the last test shows still picks up refreshed data.
 */
package org.jalrenor.metrics;

import static org.jalrenor.metrics.model.Metric.MetricType.RATIO;
import static org.jalrenor.metrics.model.Metric.MetricType.SECONDS;
import static org.jalrenor.metrics.model.MetricProvider.ReportType.DEDUPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Snapshot;
import org.jalrenor.metrics.providers.CPUMetricsProvider;
import org.junit.jupiter.api.Test;

class ProviderProcessorTest {
    @Test
    public void testCPUProviderProcessor(){
        // Both maps start empty, so every entry found later was written by the processor.
        Map<String, Snapshot> syncedMap = new HashMap<>();
        Map<String, Snapshot> lastUpdated = new HashMap<>();
        MetricProvider provider = new CPUMetricsProvider();
        // false selects the non-API path used by scheduled collection.
        ProviderProcessor processor = new ProviderProcessor(syncedMap, lastUpdated, provider, false);
        processor.call();
        // The CPU provider's snapshot is stored under the key sys_cpu.
        assertTrue(syncedMap.containsKey("sys_cpu"));
        assertEquals(MetricProvider.ReportType.CONTINUOUS, syncedMap.get("sys_cpu").getReportType());
        assertEquals(RATIO, syncedMap.get("sys_cpu").getMetrics().get(0).getType());
        // The CPU metric has an empty name and no labels; only its type and description identify
        // it.
        assertEquals("", syncedMap.get("sys_cpu").getMetrics().get(0).getName());
        assertTrue(syncedMap.get("sys_cpu").getMetrics().get(0).getDescription().contains("Total cpu load ratio"));
        assertTrue(syncedMap.get("sys_cpu").getMetrics().get(0).getLabels().isEmpty());
    }
    @Test
    public void testContinuousProvider(){
        Map<String, Snapshot> syncedMap = new HashMap<>();
        Map<String, Snapshot> lastUpdated = new HashMap<>();
        MetricProvider provider = new CPUMetricsProvider();
        // Same setup as above; this test adds a second call to show how a CONTINUOUS snapshot
        // grows.
        ProviderProcessor processor = new ProviderProcessor(syncedMap, lastUpdated, provider, false);
        processor.call();
        assertEquals(1, syncedMap.size());
        assertTrue(syncedMap.containsKey("sys_cpu"));
        assertEquals(MetricProvider.ReportType.CONTINUOUS, syncedMap.get("sys_cpu").getReportType());
        assertEquals(1, syncedMap.get("sys_cpu").getMetrics().size());
        assertEquals(RATIO, syncedMap.get("sys_cpu").getMetrics().get(0).getType());
        assertEquals("", syncedMap.get("sys_cpu").getMetrics().get(0).getName());
        assertTrue(syncedMap.get("sys_cpu").getMetrics().get(0).getDescription().contains("Total cpu load ratio"));
        assertTrue(syncedMap.get("sys_cpu").getMetrics().get(0).getLabels().isEmpty());

        // A second call on the same processor appends instead of replacing, so the snapshot now
        // holds two metrics.
        processor.call();
        assertEquals(1, syncedMap.size());
        assertTrue(syncedMap.containsKey("sys_cpu"));
        assertEquals(MetricProvider.ReportType.CONTINUOUS, syncedMap.get("sys_cpu").getReportType());
        // Two entries after two calls: each CONTINUOUS collection adds one reading to the same
        // snapshot.
        assertEquals(2, syncedMap.get("sys_cpu").getMetrics().size());
        assertEquals(RATIO, syncedMap.get("sys_cpu").getMetrics().get(0).getType());
        assertEquals("", syncedMap.get("sys_cpu").getMetrics().get(0).getName());
        assertTrue(syncedMap.get("sys_cpu").getMetrics().get(0).getDescription().contains("Total cpu load ratio"));
        assertTrue(syncedMap.get("sys_cpu").getMetrics().get(0).getLabels().isEmpty());
    }
    @Test
    public void testDedupedProviderMetrics() {
        String providerName = "jfrt_metric";
        int metricValue = 10;
        Map<String, Snapshot> syncedMap = new HashMap<>();
        Map<String, Snapshot> lastUpdated = new HashMap<>();
        // Create a mock MetricProvider
        MetricProvider mockProvider = mock(MetricProvider.class);

        // Set up the mock behavior
        when(mockProvider.getName()).thenReturn(providerName);
        when(mockProvider.getReportType()).thenReturn(DEDUPED);
        when(mockProvider.getDescription()).thenReturn("Sample Provider for Test");
        when(mockProvider.getRefreshIntervalMillis()).thenReturn((long) 0);
        // Last-updated is fixed at creation time, so repeated calls see a provider that has not
        // changed.
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().toEpochMilli());
        List<Metric> metrics = new ArrayList<>();
        metrics.add(Metric.builder().name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(metricValue).build());
        when(mockProvider.collect()).thenReturn(metrics);
        ProviderProcessor processor = new ProviderProcessor(syncedMap, lastUpdated, mockProvider, false);
        // The first call always stores the provider's data, because syncedMap has no entry for it
        // yet.
        processor.call();
        assertEquals(1, syncedMap.size());
        assertTrue(syncedMap.containsKey(providerName));
        assertEquals(DEDUPED, syncedMap.get(providerName).getReportType());
        assertEquals(1, syncedMap.get(providerName).getMetrics().size());
        assertEquals(SECONDS, syncedMap.get(providerName).getMetrics().get(0).getType());
        assertEquals("metric1", syncedMap.get(providerName).getMetrics().get(0).getName());
        assertEquals(10, syncedMap.get(providerName).getMetrics().get(0).getValue());
        assertTrue(syncedMap.get(providerName).getMetrics().get(0).getDescription().contains("metric 1 description"));
        assertTrue(syncedMap.get(providerName).getMetrics().get(0).getLabels().isEmpty());
        // Second call with an unchanged last-updated time: the count below stays at 1, so
        // identical data is not appended again.
        processor.call();
        assertEquals(1, syncedMap.size());
        // Verify that syncedMap contains the expected data
        assertTrue(syncedMap.containsKey(providerName));
        assertEquals(DEDUPED, syncedMap.get(providerName).getReportType());
        assertEquals(1, syncedMap.get(providerName).getMetrics().size());
        List<Metric> updatedMetrics = new ArrayList<>();
        updatedMetrics.add(Metric.builder().name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(15).build());

        //simulating metric data refreshed on the provider.
        when(mockProvider.collect()).thenReturn(updatedMetrics);
        // Moving last-updated 20 seconds ahead makes the provider newer than the time recorded for
        // it.
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().plusSeconds(20).toEpochMilli());
        //new processor for the refreshed provider data
        processor = new ProviderProcessor(syncedMap, lastUpdated, mockProvider, false);
        processor.call();
        assertEquals(1, syncedMap.size());
        assertTrue(syncedMap.containsKey(providerName));
        // The refreshed metric is appended beside the old one, so the count rises from 1 to 2
        // rather than the entry being replaced.
        assertEquals(DEDUPED, syncedMap.get(providerName).getReportType());
        //verify that the refreshed provider data is added to syncedMap
        assertEquals(2, syncedMap.get(providerName).getMetrics().size());
    }
    @Test
    public void testDedupedProviderMetricsForAPI() {
        String providerName = "jfrt_metric";
        int metricValue = 10;
        Map<String, Snapshot> syncedMap = new HashMap<>();
        Map<String, Snapshot> lastUpdated = new HashMap<>();
        // Create a mock MetricProvider
        MetricProvider mockProvider = mock(MetricProvider.class);
        //set test data
        when(mockProvider.getName()).thenReturn(providerName);
        when(mockProvider.getReportType()).thenReturn(DEDUPED);
        when(mockProvider.getDescription()).thenReturn("Sample Provider for Test");
        when(mockProvider.getRefreshIntervalMillis()).thenReturn((long) 0);
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().toEpochMilli());
        List<Metric> metrics = new ArrayList<>();
        metrics.add(Metric.builder().name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(metricValue).build());
        // Same DEDUPED setup as the previous test; here the repeat calls use the API flag.
        when(mockProvider.collect()).thenReturn(metrics);
        //trigger a call
        ProviderProcessor processor = new ProviderProcessor(syncedMap, lastUpdated, mockProvider, false);
        processor.call();
        assertEquals(1, syncedMap.size());
        assertTrue(syncedMap.containsKey(providerName));
        assertEquals(DEDUPED, syncedMap.get(providerName).getReportType());
        assertEquals(1, syncedMap.get(providerName).getMetrics().size());
        assertEquals(SECONDS, syncedMap.get(providerName).getMetrics().get(0).getType());
        assertEquals("metric1", syncedMap.get(providerName).getMetrics().get(0).getName());
        assertEquals(10, syncedMap.get(providerName).getMetrics().get(0).getValue());
        assertTrue(syncedMap.get(providerName).getMetrics().get(0).getDescription().contains("metric 1 description"));
        assertTrue(syncedMap.get(providerName).getMetrics().get(0).getLabels().isEmpty());

        //when API request for metric comes open metric collect is made.
        processor = new ProviderProcessor(syncedMap, lastUpdated, mockProvider, true);
        // With the API flag and an unchanged last-updated time, the snapshot keeps one metric with
        // value 10, so nothing is duplicated.
        processor.call();
        assertEquals(1, syncedMap.size());
        assertTrue(syncedMap.containsKey(providerName));
        assertEquals(DEDUPED, syncedMap.get(providerName).getReportType());
        assertEquals(1, syncedMap.get(providerName).getMetrics().size());
        assertEquals(10, syncedMap.get(providerName).getMetrics().get(0).getValue());

        List<Metric> updatedMetrics = new ArrayList<>();
        updatedMetrics.add(Metric.builder().name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(15).build());

        //simulating metric data refreshed on the provider.
        when(mockProvider.collect()).thenReturn(updatedMetrics);
        // Moving last-updated 20 seconds ahead simulates data that changed after the first
        // collection.
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().plusSeconds(20).toEpochMilli());
        //API request for new metric
        processor = new ProviderProcessor(syncedMap, lastUpdated, mockProvider, true);
        // The API path also notices the newer time and collects again.
        processor.call();
        assertEquals(1, syncedMap.size());
        assertTrue(syncedMap.containsKey(providerName));
        // The new metric is appended at index 1 after the old one at index 0, and it carries the
        // refreshed value 15.
        assertEquals(DEDUPED, syncedMap.get(providerName).getReportType());
        //verify if on API request call the latest recent value is reflected
        assertEquals(15, syncedMap.get(providerName).getMetrics().get(1).getValue());
    }
}
