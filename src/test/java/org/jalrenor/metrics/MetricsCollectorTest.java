/*
 * Unit tests for MetricsCollector that fix how it maps metric types to name suffixes and type
 * comments, renders label maps, and formats snapshots as OpenMetrics-style text. They also cover
 * how collect gathers one snapshot per provider through an executor. Most tests build a
 * MetricsHelper from the predefined providers, wrap Metric objects in a Snapshot stored under the
 * key "leela", call openMetricsFormat and check substrings of the text it returns. Every asserted
 * sample name in that text starts with "leela_". Collection tests create a small thread pool, call
 * collect with one of the two shared configs, check which provider keys appear and how many
 * metrics each holds, then shut the pool down.
 */
package org.jalrenor.metrics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricNameCommentDetails;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.jalrenor.metrics.model.Snapshot;
import org.jalrenor.metrics.model.Summary;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

public class MetricsCollectorTest {
    /**
     * Type comment expected from parseType for every type tested here except COUNTER, which yields
     * "counter" instead.
     */
    public static final String GAUGE = "gauge";
    /**
     * Name and description used by the same-name test; the other tests repeat the same literals
     * inline.
     */
    public static final String METRIC_NAME = "mymetric";
    public static final String METRIC_DESCRIPTION = "Test Metric";
    /**
     * Snapshot key; names in the formatted output are asserted to start with this key followed by
     * an underscore, as in "leela_mymetric 1".
     */
    public static final String KEY = "leela";
    /**
     * Config with applicationMetricsOnly and dedup both off; under it testCollector expects
     * collect to return one entry per predefined provider.
     */
    public MetricsCollector.MetricsCollectorConfig mcConfig = MetricsCollector.MetricsCollectorConfig.builder()
                                                                                .applicationMetricsOnly(false)
                                                                                .withDeduped(false).build();
    /**
     * Same as mcConfig except that applicationMetricsOnly is on; under it the predefined providers
     * yield no entries while DummyProvider yields one.
     */
    public MetricsCollector.MetricsCollectorConfig mcConfigApplicationMetricsOnly = MetricsCollector.MetricsCollectorConfig.builder()
                                                                                .applicationMetricsOnly(true)
                                                                                .withDeduped(false).build();

    /**
     * Minimal provider appended to the predefined list to show that an extra provider still
     * produces a snapshot when only application metrics are requested. Each collect call builds a
     * new list holding one BYTES metric of value 1024 with an empty label map. Its report type is
     * null, and both its refresh interval and its last-update time are 0.
     */
    class DummyProvider implements MetricProvider {

        @Override
        public String getName() {
            // Provider name; the test that uses this class only counts result entries, so no
            // lookup goes through it.
            return "metrics_collector_test_provider";
        }

        @Override
        public String getDescription() {
            return "This is a dummy provider";
        }

        @Override
        public long getRefreshIntervalMillis() {
            return 0;
        }

        @Override
        public List<Metric> collect() {
            List<Metric> metrics = new ArrayList<>();
            metrics.add(Metric.builder().name("dummy_provider_metric").type(Metric.MetricType.BYTES).labels(new HashMap<>()).description("Dummy provider metric").value(1024).build());

            return metrics;
        }

        @Override
        public ReportType getReportType() {
            return null;
        }

        @Override
        public long getLastUpdatedMillis() {
            return 0;
        }

        public boolean isAllowedInSaas() {
            return true;
        }
    }

    @Test
    public void testGetNameCommentTypeBasedOnMetricBytes() {
        // BYTES is expected to map to a "gauge" comment with the "_bytes" suffix.
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.BYTES)
                .description("Test Metric")
                .value(10L)
                .build();
        // The helper gets the predefined providers and an empty exclusion list; parseType reads
        // only the metric passed to it.
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                                  new ArrayList<>());
        // Both logger slots receive the same test logger, and the executor is null; parseType runs
        // no collection, and the test passes without one.
        MetricsCollector collector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        // parseType returns the type comment used in "# TYPE" lines and the suffix appended to the
        // metric name, as the later "leela_mymetric_bytes" assertions show.
        MetricNameCommentDetails metricNameCommentDetails = collector.parseType(metric);
        Assertions.assertEquals(GAUGE, metricNameCommentDetails.getComment());
        Assertions.assertEquals("_bytes", metricNameCommentDetails.getNameType());
    }

    @Test
    public void testGetNameCommentTypeBasedOnMetricTotal() {
        // A plain GAUGE gets the "_total" suffix, the same suffix as COUNTER, while its comment
        // stays "gauge".
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.GAUGE)
                .description("Test Metric")
                .value(10L)
                .build();
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                                  new ArrayList<>());
        MetricsCollector collector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricNameCommentDetails metricNameCommentDetails = collector.parseType(metric);
        Assertions.assertEquals(GAUGE, metricNameCommentDetails.getComment());
        Assertions.assertEquals("_total", metricNameCommentDetails.getNameType());
    }

    @Test
    public void testGetNameCommentTypeBasedOnMetricRatio() {
        // RATIO maps to the "_ratio" suffix with a "gauge" comment.
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.RATIO)
                .description("Test Metric")
                .value(10L)
                .build();
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                                  new ArrayList<>());
        MetricsCollector collector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricNameCommentDetails metricNameCommentDetails = collector.parseType(metric);
        Assertions.assertEquals(GAUGE, metricNameCommentDetails.getComment());
        Assertions.assertEquals("_ratio", metricNameCommentDetails.getNameType());
    }

    @Test
    public void testGetNameCommentTypeBasedOnMetricCounter() {
        // COUNTER is the only type in these tests whose comment differs from "gauge"; its suffix
        // is "_total".
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.COUNTER)
                .description("Test Metric")
                .value(10L)
                .build();
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                                  new ArrayList<>());
        MetricsCollector collector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricNameCommentDetails metricNameCommentDetails = collector.parseType(metric);
        Assertions.assertEquals("counter", metricNameCommentDetails.getComment());
        Assertions.assertEquals("_total", metricNameCommentDetails.getNameType());
    }

    @Test
    public void testGetNameCommentTypeBasedOnMetricSeconds() {
        // SECONDS maps to "_seconds"; the format tests below rely on this suffix when they expect
        // leela_mymetric_seconds.
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.SECONDS)
                .description("Test Metric")
                .value(10L)
                .build();
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                                  new ArrayList<>());
        MetricsCollector collector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricNameCommentDetails metricNameCommentDetails = collector.parseType(metric);
        Assertions.assertEquals(GAUGE, metricNameCommentDetails.getComment());
        Assertions.assertEquals("_seconds", metricNameCommentDetails.getNameType());
    }

    @Test
    public void testLabelsToStringEmptyLabels() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                                            new ArrayList<>());
        // An empty map must give a blank string, so an unlabelled sample prints as its name
        // followed directly by its value, as in "leela_mymetric_bytes 2147483647".
        HashMap<String, Object> labels = new HashMap<>();
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        String labelStr = metricsCollector.labelsToString(labels);
        Assertions.assertTrue(labelStr.isBlank());
    }


    @Test
    public void testLabelsToStringMultiLabels() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                                            new ArrayList<>());
        // Four keys are inserted out of alphabetical order.
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("start", "startdate");
        labels.put("end", "enddate");
        labels.put("status", "Completed");
        labels.put("type", "FULL");
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        String labelStr = metricsCollector.labelsToString(labels);
        // The expected string lists the keys alphabetically inside braces, joined by commas with
        // no spaces, and each value is wrapped in double quotes. A HashMap gives no iteration
        // order of its own, so this match requires labelsToString to order the keys itself.
        Assertions.assertEquals("{end=\"enddate\",start=\"startdate\",status=\"Completed\",type=\"FULL\"}"
              , labelStr);
    }

    @Test
    public void testLabelsToStringFirstLabel() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("label", "value");
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        String labelStr = metricsCollector.labelsToString(labels);
        // A single label still gets braces, and no trailing comma follows it.
        Assertions.assertEquals("{label=\"value\"}", labelStr);
    }

    @Test
    public void testTenantIdLabelToString() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        // The tenantid key renders like any other label; the tenant-filtering tests below rely on
        // this key.
        labels.put("tenantid", "tenant1");
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        String labelStr = metricsCollector.labelsToString(labels);
        Assertions.assertEquals("{tenantid=\"tenant1\"}", labelStr);
    }


    @Test
    public void testLabelsToStringMoreLabels() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("label1", "value1");
        labels.put("label2", "value2");
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        String labelStr = metricsCollector.labelsToString(labels);
        // Two labels are joined with a single comma: {label1="value1",label2="value2"}.
        Assertions.assertEquals("{label1=\"value1\",label2=\"value2\"}", labelStr);
    }

    @Test
    public void testOpenMetricsFormatEmptyMetrics() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        // An empty snapshot map must produce empty metrics text, with no header lines at all.
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(false, Instant.now(), allMetrics);
        Assertions.assertTrue(metricsString.getMetrics().isEmpty());
    }

    @Test
    public void testOpenMetricsFormatSameNameWithAndWithoutType() {
        // Two metrics share one name: the first has no type and value 1, the second is a COUNTER
        // with value 2.
        List<Metric> metrics = List.of(Metric.builder().name(METRIC_NAME).description(METRIC_DESCRIPTION).value(1L).build(),
                Metric.builder().name(METRIC_NAME).description(METRIC_DESCRIPTION).type(Metric.MetricType.COUNTER).value(2L).build());
        Map<String, Snapshot> allMetrics = Map.of(KEY, Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        // The helper has no providers, and null loggers and a null executor are enough for
        // openMetricsFormat on this path.
        MetricsCollector metricsCollector = new MetricsCollector(new MetricsHelper(new ArrayList<>(), new ArrayList<>()), null, null, null);
        String output = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics).getMetrics();
        // The untyped metric keeps its bare name while the counter gains "_total", so the two
        // series do not collide. The space after each value stops "1" from also matching a longer
        // number such as 10.
        Assertions.assertTrue(output.contains("leela_mymetric 1 ") && output.contains("leela_mymetric_total 2 "));
    }

    @Test
    void testOpenMetricsFormatEmptyIfNotSameTenantId() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("tenantid", "tenant1");
        // SECONDS metric carrying tenantid=tenant1, used to check filtering by tenant.
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.SECONDS)
                .description("Test Metric")
                .value(10L)
                .labels(labels)
                .build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        // The four-argument overload takes a tenant id. A metric labelled tenant1 must be left out
        // entirely when "differentTenant" is requested, which leaves the text empty.
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics, "differentTenant");
        Assertions.assertTrue(metricsString.getMetrics().isEmpty());
    }

    @Test
    void testOpenMetricsFormatByTenantId() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("tenantid", "tenant1");
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.SECONDS)
                .description("Test Metric")
                .value(10L)
                .labels(labels)
                .build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        // With the matching tenant id the sample is kept, and its tenantid label is still printed
        // on it.
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics, "tenant1");
        // "# UPDATED" is one of the header lines written for each metric name, alongside HELP and
        // TYPE.
        Assertions.assertTrue(metricsString.getMetrics().contains("# UPDATED leela_mymetric_seconds"));
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_seconds{tenantid=\"tenant1\"} 10"));
    }

    @Test
    public void testOpenMetricsFormat() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("label3", "value3");
        labels.put("label4", "value4");
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.SECONDS)
                .description("Test Metric")
                .value(10L)
                .labels(labels)
                .build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);

        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        // The name is built from the snapshot key, an underscore, the metric name and the type
        // suffix: "leela" + "_" + "mymetric" + "_seconds" gives leela_mymetric_seconds.
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        Assertions.assertTrue(metricsString.getMetrics().contains("# UPDATED leela_mymetric_seconds"));
        // The labels are printed sorted, and the long value 10 prints without a decimal point.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_seconds{label3=\"value3\",label4=\"value4\"} 10"));
    }

    @Test
    public void testSummaryOpenMetricsFormat() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        List<Metric> metrics = new ArrayList<>();
        // Summary with two labels, quantiles 0.5 and 0.95 each paired with 0.01, a description,
        // and 60 as its last argument.
        Summary summary = new Summary("jfsum_name", Map.of("name", "provider1", "label1", "label_value1"),
                Map.of(0.5, 0.01, 0.95, 0.01), "jfsum_descr", 60L);
        // One observation of 100.0 gives the summary data to report.
        summary.observe(100.0);
        // getMetric turns the summary into a single Metric, which openMetricsFormat expands into
        // several sample lines.
        metrics.add(summary.getMetric());
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        // HELP expects the description with its first letter capitalised: "jfsum_descr" becomes
        // "Jfsum_descr". No unit suffix is added, so the base name stays leela_jfsum_name and TYPE
        // reads "summary".
        Assertions.assertTrue(metricsString.getMetrics().contains("# HELP leela_jfsum_name Jfsum_descr"));
        Assertions.assertTrue(metricsString.getMetrics().contains("# TYPE leela_jfsum_name summary"));
        // Each quantile gets its own line, with quantile appended as a label. All label keys are
        // printed in alphabetical order: label1, name, quantile.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_jfsum_name{label1=\"label_value1\",name=\"provider1\",quantile=\"0.5\"}"));
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_jfsum_name{label1=\"label_value1\",name=\"provider1\",quantile=\"0.95\"}"));
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_jfsum_name{label1=\"label_value1\",name=\"provider1\",quantile=\"0.95\"}"));
        // The _count, _sum and _created series reuse the summary's labels and carry no quantile
        // label.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_jfsum_name_count{label1=\"label_value1\",name=\"provider1\"}"));
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_jfsum_name_sum{label1=\"label_value1\",name=\"provider1\"}"));
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_jfsum_name_created{label1=\"label_value1\",name=\"provider1\"}"));
    }

    @Test
    public void testOpenMetricsFormatComments() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("label11", "value11");
        labels.put("label21", "value21");
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.SECONDS)
                .description("Test Metric")
                .value(10L)
                .labels(labels)
                .build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);

        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        // A typed gauge gets the full header set: HELP carrying the description, TYPE carrying the
        // parseType comment, and UPDATED, then the labelled sample.
        Assertions.assertTrue(metricsString.getMetrics().contains("# HELP leela_mymetric_seconds Test Metric"));
        Assertions.assertTrue(metricsString.getMetrics().contains("# TYPE leela_mymetric_seconds gauge"));
        Assertions.assertTrue(metricsString.getMetrics().contains("# UPDATED leela_mymetric_seconds"));
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_seconds{label11=\"value11\",label21=\"value21\"} 10"));
    }

    @Test
    public void testOpenMetricsFormatCommentsDeduped() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("label11", "value11");
        labels.put("label21", "value21");
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.SECONDS)
                .description("Test Metric")
                .value(10L).labels(labels).build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);

        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.DEDUPED).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        System.out.println(metricsString.getMetrics());
        System.out.println(metricsString.getMetricsEvents());
        // Under DEDUPED the sample line is expected to be absent from getMetrics. The events text
        // is only printed, so nothing here checks where the sample goes instead.
        Assertions.assertFalse(metricsString.getMetrics().contains("leela_mymetric_seconds{label11=\"value11\",label21=\"value21\"} 10"));
    }

    @Test
    public void testOpenMetricsFormatBytes() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        labels.put("label12", "value12");
        labels.put("label22", "value2");
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.BYTES)
                .description("Test Metric")
                .value(10L)
                .labels(labels).build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        // BYTES puts "_bytes" into the HELP, TYPE and UPDATED headers and into the sample name.
        Assertions.assertTrue(metricsString.getMetrics().contains("# HELP leela_mymetric_bytes Test Metric"));
        Assertions.assertTrue(metricsString.getMetrics().contains("# TYPE leela_mymetric_bytes gauge"));
        Assertions.assertTrue(metricsString.getMetrics().contains("# UPDATED leela_mymetric_bytes"));
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_bytes{label12=\"value12\",label22=\"value2\"} 10"));
    }

    @Test
    public void testOpenMetricsFormatMaxInt() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.BYTES)
                .description("Test Metric")
                .value(Integer.MAX_VALUE)
                .labels(labels).build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        // Integer.MAX_VALUE must print as the plain integer 2147483647, with no decimal point or
        // exponent.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_bytes 2147483647"));
    }

    @Test
    public void testOpenMetricsFormatMaxFloat() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.BYTES)
                .description("Test Metric")
                .value(Float.MAX_VALUE)
                .labels(labels).build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        // 3.4028235E38 is the float's own string form. Widened to double, the same value would
        // print as 3.4028234663852886E38, so the expectation requires the float form to reach the
        // output.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_bytes 3.4028235E38"));
    }
    @Test
    public void testOpenMetricsFormatDouble() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.BYTES)
                .description("Test Metric")
                .value(10.78976)
                .labels(labels).build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        // 10.78976 must print exactly as given, not rounded or padded to fixed decimal places.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_bytes 10.78976"));
    }
    @Test
    public void testOpenMetricsFormatMaxLong() {
        HashMap<String, Object> labels = new HashMap<>();
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.BYTES)
                .description("Test Metric")
                .value(Long.MAX_VALUE)
                .labels(labels).build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        System.out.println(metricsString);
        // Long.MAX_VALUE must print as 9223372036854775807. Converted to double, it would print as
        // 9.223372036854776E18, so the long has to reach the output unconverted.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_bytes 9223372036854775807"));
    }
    @Test
    public void testOpenMetricsFormatExponential() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), new ArrayList<>());
        HashMap<String, Object> labels = new HashMap<>();
        Metric metric = Metric.builder()
                .name("mymetric")
                .type(Metric.MetricType.BYTES)
                .description("Test Metric")
                .value(Math.exp(5.0))
                .labels(labels).build();
        List<Metric> metrics = new ArrayList<>();
        metrics.add(metric);
        HashMap<String, Snapshot> allMetrics = new HashMap<>();
        allMetrics.put("leela", Snapshot.builder()
                .updated(Instant.now()).metrics(metrics).reportType(MetricProvider.ReportType.CONTINUOUS).build());
        MetricsCollector metricsCollector =
                new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), null);
        MetricsCollector.MetricOutput metricsString = metricsCollector.openMetricsFormat(true, Instant.now(), allMetrics);
        // Math.exp(5.0) prints as 148.4131591025766, its Double.toString form, which shows doubles
        // are not rounded to a fixed number of places.
        Assertions.assertTrue(metricsString.getMetrics().contains("leela_mymetric_bytes 148.4131591025766"));
    }


    @Test
    public void testCollector() {
        // The count comes from a separate call, so both calls must return the same number of
        // providers.
        int defaultProviders = Providers.getPredefinedProviders("./").size();
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                new ArrayList<>());
        // Three fixed threads over a SynchronousQueue, which holds no tasks. A submission while
        // all three threads are busy is rejected by the default AbortPolicy instead of waiting.
        ExecutorService executorService = new ThreadPoolExecutor(3,3,60,
                TimeUnit.SECONDS, new SynchronousQueue<>());
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), executorService);
        // collect returns the snapshots keyed by provider name, one entry per provider that is not
        // excluded.
        Map<String, Snapshot> res = metricsCollector.collect(mcConfig);
        Assertions.assertEquals(defaultProviders, res.size());
        // Expected metric counts per provider: one for sys_cpu, two for app_disk and two for
        // sys_memory.
        Assertions.assertTrue(res.containsKey("sys_cpu"));
        Assertions.assertEquals(1, res.get("sys_cpu").getMetrics().size());
        Assertions.assertTrue(res.containsKey("app_disk"));
        Assertions.assertEquals(2, res.get("app_disk").getMetrics().size());
        Assertions.assertTrue(res.containsKey("sys_memory"));
        Assertions.assertEquals(2, res.get("sys_memory").getMetrics().size());
        // Shuts the pool down so its threads don't outlive the test.
        executorService.shutdown();
    }

    @Test
    public void testCollectorWithSystemProvidersAndApplicationMetricsOnlyConfig() {
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"),
                new ArrayList<>());
        ExecutorService executorService = new ThreadPoolExecutor(3,3,60,
                TimeUnit.SECONDS, new SynchronousQueue<>());
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), executorService);
        Map<String, Snapshot> res = metricsCollector.collect(mcConfigApplicationMetricsOnly);
        // With applicationMetricsOnly on, no predefined provider contributes an entry, app_disk
        // included.
        Assertions.assertEquals(0, res.size());
        executorService.shutdown();
    }

    @Test
    public void testCollectorWithApplicationMetricProviderAndApplicationMetricsOnlyConfig() {
        List<MetricProvider> providers = Providers.getPredefinedProviders("./");
        // The list returned by getPredefinedProviders must accept add, because DummyProvider is
        // appended to it here.
        providers.add(new DummyProvider());
        MetricsHelper m = new MetricsHelper(providers,
                new ArrayList<>());
        ExecutorService executorService = new ThreadPoolExecutor(3,3,60,
                TimeUnit.SECONDS, new SynchronousQueue<>());
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), executorService);
        Map<String, Snapshot> res = metricsCollector.collect(mcConfigApplicationMetricsOnly);
        // Only DummyProvider's snapshot remains under the application-only config, so the result
        // holds exactly one entry.
        Assertions.assertEquals(1, res.size());
        executorService.shutdown();
    }


    @Test
    public void testCollectorWithOnlyOneMetric() {
        // Two fixed threads with the same no-queue hand-off as above.
        ExecutorService executorService = new ThreadPoolExecutor(2, 2, 60,
                TimeUnit.SECONDS, new SynchronousQueue<>());
        int defaultProviders = Providers.getPredefinedProviders("./").size();
        List<String> excluded = new ArrayList<>();
        excluded.add("app_disk");
        // Names in the exclusion list are dropped before collection; app_disk is listed here.
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), excluded);
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), executorService);
        Map<String, Snapshot> res = metricsCollector.collect(mcConfig);
        // Only inequality with the provider count is checked, so the test doesn't depend on how
        // many providers remain.
        Assertions.assertNotEquals(defaultProviders, res.size());
        Assertions.assertTrue(res.containsKey("sys_cpu"));
        Assertions.assertEquals(1, res.get("sys_cpu").getMetrics().size());
        Assertions.assertFalse(res.containsKey("app_disk"));
        executorService.shutdown();
    }

    @Test
    public void testOpenMetricsCollect() {
        ExecutorService executorService = new ThreadPoolExecutor(2, 2, 60,
                TimeUnit.SECONDS, new SynchronousQueue<>());
        int defaultProviders = Providers.getPredefinedProviders("./").size();
        List<String> excluded = new ArrayList<>();
        excluded.add("app_disk");
        MetricsHelper m = new MetricsHelper(Providers.getPredefinedProviders("./"), excluded);
        MetricsCollector metricsCollector = new MetricsCollector(m, LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()), executorService);

        Map<String, Snapshot> res = metricsCollector.collect(mcConfig);
        Assertions.assertNotEquals(defaultProviders, res.size());
        Assertions.assertTrue(res.containsKey("sys_cpu"));
        Assertions.assertEquals(1, res.get("sys_cpu").getMetrics().size());
        Assertions.assertFalse(res.containsKey("app_disk"));

        // The map from collect feeds straight into openMetricsFormat, so collect's result is also
        // valid formatter input.
        MetricsCollector.MetricOutput output = metricsCollector.openMetricsFormat(false, Instant.now(), res);
        System.out.println(output);
        // openMetricsCollect takes no arguments and returns text. Both outputs are only printed,
        // so this part passes as long as neither call throws.
        String response = metricsCollector.openMetricsCollect();
        System.out.println(response);
        executorService.shutdown();
    }

}
