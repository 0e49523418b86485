/*
 * Tests MetricsHelper at three levels: the provider list after exclusions, the thread-pool sizing
 * rule, and full collection cycles. In the full cycles a Mockito-stubbed DEDUPED provider is
 * scheduled and collected, and MetricsCollector renders it as OpenMetrics text. Each end-to-end
 * test stubs a provider, starts the helper on its own scheduler and sleeps five seconds so a
 * scheduled collection can run. It then checks openMetricsCollect output against a regex and
 * against the snapshot times held in getLastUpdated and getLastPrinted. The adoption tests check
 * that startAdoption and stopAdoption change the provider list and isAdoptionEnabled, and that a
 * tracked feature reaches the usage logger.
 */
package org.jalrenor.metrics;

import static org.jalrenor.metrics.model.MetricProvider.ReportType.DEDUPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.jalrenor.metrics.model.TrackingSchema;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsHelperTest {
    /**
     * Passed as both logger arguments of start and startAdoption, so every test output lands in
     * the ordinary test log.
     */
    private final static Logger log = LoggerFactory.getLogger(MetricsHelperTest.class);

    @Test
    public void testMetricsHelperExcludeProviders() {
        // The expected count comes from a separate call, so only sizes are compared; an empty
        // exclusion list must keep every predefined provider.
        int defaultProviders = Providers.getPredefinedProviders("./").size();
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        assertEquals(defaultProviders, m.getProviders().size());
    }

    @Test
    public void testMetricsHelperExcludeProvidersExclude() {
        int defaultProviders = Providers.getPredefinedProviders("./").size();
        List<String> excluded = new ArrayList<>();
        // The test relies on "app_disk" being one of the predefined provider names; it asserts
        // only that the count changed, not which provider was removed.
        excluded.add("app_disk");
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), excluded);
        assertNotEquals(defaultProviders, m.getProviders().size());
    }

    @Test
    public void testGetThreadPoolSize() {
        // Pins one point of the sizing rule: an input of 20 must give a pool of 5.
        int size = MetricsHelper.getThreadPoolSize(20);
        assertEquals(5, size);
    }

    @Test
    public void testGetThreadPoolSizeLow() {
        // An input of 4 must give 3, not 4 divided by 4, so the low end is not a plain division of
        // the input.
        int size = MetricsHelper.getThreadPoolSize(4);
        assertEquals(3, size);
    }

    @Test
    public void endToEnd() throws InterruptedException {
        // The provider name becomes the prefix of each exposed metric name: jfrt_metric plus
        // _metric1 plus the _seconds suffix, as the regex below shows.
        String providerName = "jfrt_metric";
        int metricValue = 10;
        List<MetricProvider> providers = new ArrayList<>();
        // Create a mock MetricProvider
        MetricProvider mockProvider = mock(MetricProvider.class);
        //set test data
        when(mockProvider.getName()).thenReturn(providerName);
        when(mockProvider.getReportType()).thenReturn(DEDUPED);
        when(mockProvider.getDescription()).thenReturn("Sample Provider for Test");
        // A zero refresh interval and a last-updated time of now form the provider state the
        // processor checks; a later test moves the last-updated time forward to force fresh data.
        when(mockProvider.getRefreshIntervalMillis()).thenReturn((long) 0);
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().toEpochMilli());
        List<Metric> metrics = new ArrayList<>();
        // The description is written in lower case but the expected HELP line reads "Metric 1
        // description", so rendering capitalises its first letter; SECONDS adds the _seconds
        // suffix.
        metrics.add(Metric.builder().name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(metricValue).build());
        when(mockProvider.collect()).thenReturn(metrics);
        //add to list
        providers.add(mockProvider);
        //start
        MetricsHelper metricsHelper = new MetricsHelper(providers, new ArrayList<>());
        // Each end-to-end test uses its own two-thread scheduler, so tasks from one test cannot
        // run in another.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
        // The returned collector is the object the rest of the test queries for snapshots and
        // output.
        MetricsCollector collector = metricsHelper.start(log,log,60, scheduler);
        //wait for metric to be collected
        Thread.sleep(5000);
        //print the taken snapshots
        System.out.println(collector.getLastUpdated());
        System.out.println(collector.getLastPrinted());
        // getLastPrinted must already have an entry for the provider after the wait; if none
        // exists this line throws NullPointerException and fails the test.
        System.out.println(collector.getLastPrinted().get(providerName).toEpochMilli());
        //verify if same collection is written on open metrics response collection
        String s = collector.openMetricsCollect();
        System.out.println("Response " + s);
        // Exactly one metric family may appear: HELP, UPDATED and TYPE lines, then one sample
        // whose trailing number is a timestamp. The gauge type and the value 10 come from the
        // stubbed metric.
        assertTrue(s.matches("^# HELP jfrt_metric_metric1_seconds Metric 1 description\n" +
                "# UPDATED jfrt_metric_metric1_seconds [0-9]*\n" +
                "# TYPE jfrt_metric_metric1_seconds gauge\n" +
                "jfrt_metric_metric1_seconds 10 [0-9]*\n$"));
        //verify if there is taken snapshot in metric collected
        assertTrue(s.contains("jfrt_metric_metric1_seconds " + collector.getLastUpdated().get(providerName).getUpdated().toEpochMilli()));
        // shutdownNow interrupts any running collection before the collector is stopped, so no
        // task outlives the test.
        scheduler.shutdownNow();
        collector.stop();
    }
    @Test
    public void endToEndWithTenantId() throws InterruptedException {
        String providerName = "jfrt_metric";
        int metricValue = 10;
        List<MetricProvider> providers = new ArrayList<>();
        // Create a mock MetricProvider
        MetricProvider mockProvider = mock(MetricProvider.class);
        //set test data
        when(mockProvider.getName()).thenReturn(providerName);
        when(mockProvider.getReportType()).thenReturn(DEDUPED);
        when(mockProvider.getDescription()).thenReturn("Sample Provider for Test");
        when(mockProvider.getRefreshIntervalMillis()).thenReturn((long) 0);
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().toEpochMilli());
        List<Metric> metrics = new ArrayList<>();
        // Same setup as the plain end-to-end test, except that the metric carries one label,
        // tenantid=tenant1, which the tenant filter below matches.
        metrics.add(Metric.builder().labels(Map.of("tenantid","tenant1")).name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(metricValue).build());
        when(mockProvider.collect()).thenReturn(metrics);
        //add to list
        providers.add(mockProvider);
        //start
        MetricsHelper metricsHelper = new MetricsHelper(providers, new ArrayList<>());
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
        MetricsCollector collector = metricsHelper.start(log,log,60, scheduler);
        //wait for metric to be collected
        Thread.sleep(5000);
        //print the taken snapshots
        System.out.println(collector.getLastUpdated());
        System.out.println(collector.getLastPrinted());
        System.out.println(collector.getLastPrinted().get(providerName).toEpochMilli());
        //verify if same collection is written on open metrics response collection
        String s = collector.openMetricsCollect(false,"tenant1");
        System.out.println("Response " + s);
        // The brace is escaped because an unescaped { begins a regex quantifier. The contains
        // check below can only match the UPDATED line, since the labelled sample has a brace after
        // the name, not a space.
        assertTrue(s.matches("^# HELP jfrt_metric_metric1_seconds Metric 1 description\n" +
                "# UPDATED jfrt_metric_metric1_seconds [0-9]*\n" +
                "# TYPE jfrt_metric_metric1_seconds gauge\n" +
                "jfrt_metric_metric1_seconds\\{tenantid=\"tenant1\"} 10 [0-9]*\n$"));
        //verify if there is taken snapshot in metric collected
        assertTrue(s.contains("jfrt_metric_metric1_seconds " + collector.getLastUpdated().get(providerName).getUpdated().toEpochMilli()));
        scheduler.shutdownNow();
        collector.stop();
    }

    @Test
    public void endToEndWithWrongTenantId() throws InterruptedException {
        String providerName = "jfrt_metric";
        int metricValue = 10;
        List<MetricProvider> providers = new ArrayList<>();
        // Create a mock MetricProvider
        MetricProvider mockProvider = mock(MetricProvider.class);
        //set test data
        when(mockProvider.getName()).thenReturn(providerName);
        when(mockProvider.getReportType()).thenReturn(DEDUPED);
        when(mockProvider.getDescription()).thenReturn("Sample Provider for Test");
        when(mockProvider.getRefreshIntervalMillis()).thenReturn((long) 0);
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().toEpochMilli());
        List<Metric> metrics = new ArrayList<>();
        // The metric belongs to tenant1, so asking for any other tenant must find nothing.
        metrics.add(Metric.builder().labels(Map.of("tenantid","tenant1")).name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(metricValue).build());
        when(mockProvider.collect()).thenReturn(metrics);
        //add to list
        providers.add(mockProvider);
        //start
        MetricsHelper metricsHelper = new MetricsHelper(providers, new ArrayList<>());
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
        MetricsCollector collector = metricsHelper.start(log,log,60, scheduler);
        //wait for metric to be collected
        Thread.sleep(5000);
        //print the taken snapshots
        System.out.println(collector.getLastUpdated());
        System.out.println(collector.getLastPrinted());
        System.out.println(collector.getLastPrinted().get(providerName).toEpochMilli());
        //verify that nothing is written for a tenant without metrics
        String s = collector.openMetricsCollect(false,"differentTenantId");
        // An unmatched tenant gives an empty string, not HELP and TYPE headers without samples.
        assertEquals("",s);
        scheduler.shutdownNow();
        collector.stop();
    }

    @Test
    public void endToEndWhenDataTobeCollected() throws InterruptedException {
        String providerName = "jfrt_metric";
        int metricValue = 10;
        List<MetricProvider> providers = new ArrayList<>();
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
        when(mockProvider.collect()).thenReturn(metrics);
        //add to list
        providers.add(mockProvider);
        //start
        MetricsHelper metricsHelper = new MetricsHelper(providers, new ArrayList<>());
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
        MetricsCollector collector = metricsHelper.start(log,log,60, scheduler);
        //wait for metric to be collected
        Thread.sleep(5000);
        //print the taken snapshots
        System.out.println(collector.getLastUpdated());
        System.out.println(collector.getLastPrinted());
        //change metric value
        List<Metric> updatedMetrics = new ArrayList<>();
        updatedMetrics.add(Metric.builder().name("metric1").description("metric 1 description").type(Metric.MetricType.SECONDS).value(15).build());
        // The stub is changed after the scheduled collection, and last-updated moves 20 seconds
        // ahead. The test expects the next openMetricsCollect to report 15, so the newer time must
        // lead to a fresh collection before rendering.
        when(mockProvider.collect()).thenReturn(updatedMetrics);
        when(mockProvider.getLastUpdatedMillis()).thenReturn(Instant.now().plusSeconds(20).toEpochMilli());
        //verify if same collection is written on open metrics response collection
        String s = collector.openMetricsCollect();
        System.out.println("Response " + s);
        System.out.println(collector.getLastUpdated());
        System.out.println(collector.getLastPrinted());
        // Once the output is produced, the printed time for the provider must equal its snapshot's
        // updated time.
        assertEquals(collector.getLastUpdated().get(providerName).getUpdated(), collector.getLastPrinted().get(providerName));
        // Only one sample line is allowed, and its value is 15, so the earlier value 10 is not
        // emitted again next to the new one.
        assertTrue(s.matches("^# HELP jfrt_metric_metric1_seconds Metric 1 description\n" +
                "# UPDATED jfrt_metric_metric1_seconds [0-9]*\n" +
                "# TYPE jfrt_metric_metric1_seconds gauge\n" +
                "jfrt_metric_metric1_seconds 15 [0-9]*\n$"));
        //verify if there is taken snapshot in metric collected
        assertTrue(s.contains("jfrt_metric_metric1_seconds " + collector.getLastUpdated().get(providerName).getUpdated().toEpochMilli()));
        scheduler.shutdownNow();
        collector.stop();
    }

    @Test
    public void testStartAndStopAdoptionHelper() throws Exception {
        String serviceName="jfrt";
        LinkedList<MetricProvider> providers = new LinkedList<>();
        // Two separate FeatureAdoptionProvider instances are created: one seeds the list, the
        // other goes to startAdoption. The size check below shows the list still holds one
        // provider after starting.
        MetricProvider provider=new FeatureAdoptionProvider(serviceName);
        providers.add(new FeatureAdoptionProvider(serviceName));
        MetricsHelper m = new MetricsHelper(providers, new ArrayList<>());
        m.startAdoption(log, serviceName, provider, 60,Executors.newScheduledThreadPool(1));
        assertEquals(1,m.getProviders().size());
        assertEquals(true, m.isAdoptionEnabled(serviceName));
        // Stopping with a null executor still empties the provider list and disables adoption for
        // the service.
        m.stopAdoption(serviceName,null);
        assertEquals(0,m.getProviders().size());
        assertEquals(false, m.isAdoptionEnabled(serviceName));
        // Restarting after a stop adds the provider back, giving exactly one again.
        m.startAdoption(log, serviceName, provider,60, Executors.newScheduledThreadPool(1));
        System.out.println(m.getProviders());
        assertEquals(1,m.getProviders().size());
        assertEquals(true, m.isAdoptionEnabled(serviceName));
        // A refresh on the same executor keeps the collector already scheduled there.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // A fresh single-thread scheduler is used so the repeated call below targets the executor
        // this collector was scheduled on.
        MetricsCollector started = m.startAdoption(log, serviceName, provider, 60, scheduler);
        assertSame(started, m.startAdoption(log, serviceName, provider, 60, scheduler));
        // Stopping on the same scheduler releases the collector the two calls shared.
        m.stopAdoption(serviceName, scheduler);
    }

    @Test
    public void testStartAdoptionLogsTrackedFeature() throws Exception {
        // The usage logger is a mock so the test can verify the exact line written to it.
        Logger usageLogger = mock(Logger.class);
        FeatureAdoptionProvider provider = new FeatureAdoptionProvider("jfrt");
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        MetricsHelper m = new MetricsHelper(new ArrayList<>(), new ArrayList<>());
        // startAdoption resets the provider, so the increase is tracked after it.
        m.startAdoption(usageLogger, "jfrt", provider, 1, scheduler);
        // The schema values are lowercased in the output: "Upload" becomes part of the name
        // adoption_jfrt_upload_count, and "Deploy" and "Repo" become the action and domain labels,
        // with count 1.
        provider.trackIncrease(new TrackingSchema("Upload", "Repo", "Deploy", 1, true));
        // timeout(3000) keeps checking for up to three seconds for the scheduled report.
        // startsWith leaves out the trailing timestamp, which changes on each run.
        verify(usageLogger, timeout(3000)).info(startsWith("adoption_jfrt_upload_count{action=\"deploy\",domain=\"repo\"} 1 "));
        // Stopping adoption on the same scheduler ends the periodic report before the test exits.
        m.stopAdoption("jfrt", scheduler);
    }
}
