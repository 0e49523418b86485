/*
 * Gathers metric snapshots from every configured provider in parallel and renders them as
 * Prometheus-style text lines. collect() submits one ProviderProcessor per provider to the
 * executor, and all of them fill a shared result map. Those tasks also share the lastUpdated
 * cache, which lets them reuse recent snapshots. The rendering methods split the snapshots by
 * report type: continuous ones go to the metrics text and logger, deduped ones to the events text
 * and logger. lastPrinted records which snapshot times have already been written, so
 * openMetricsCollect logs only snapshots that changed since then.
 */
package org.jalrenor.metrics;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricNameCommentDetails;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.MetricProvider.ReportType;
import org.jalrenor.metrics.model.Snapshot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"java:S6813", "UnstableApiUsage"})
public class MetricsCollector implements Runnable {

    public static final String GAUGE = "gauge";
    public static final String COUNTER = "counter";
    public static final String SUMMARY = "summary";
    public static final String TENANT_ID_KEY = "tenantid";

    private static final Logger log = LoggerFactory.getLogger(MetricsCollector.class);

    // Sorting by name and then type puts metrics with the same name and type next to each other,
    // so HELP, UPDATED and TYPE lines are written once per run. A metric without a type sorts first.
    private static final Comparator<Metric> METRIC_COMPARATOR = Comparator.comparing(Metric::getName)
            .thenComparing(Metric::getType, Comparator.nullsFirst(Comparator.naturalOrder()));

    private final ExecutorService executorService;

    // Latest snapshot per provider name, owned here but read and written by every
    // ProviderProcessor to decide whether a provider must be collected again.
    private final ConcurrentHashMap<String, Snapshot> lastUpdated;
    // Keyed by group (provider) name, holding the updated time of the snapshot last written by
    // logMetric; only openMetricsAux reads it.
    private final ConcurrentHashMap<String, Instant> lastPrinted;
    private final List<MetricProvider> includedProvidersList;
    private final Logger metricsLogger;
    private final Logger metricEventsLogger;
    // True uses System.lineSeparator() for each output line; false forces "\n".
    private boolean platformDependentLineBreak = true;

    public MetricsCollector(MetricsHelper helper, Logger metricLogger, Logger metricEventsLogger, ExecutorService executorService) {
        this.includedProvidersList = helper.getProviders();
        this.metricsLogger = metricLogger;
        this.metricEventsLogger = metricEventsLogger;
        this.executorService = executorService;
        this.lastUpdated = new ConcurrentHashMap<>();
        this.lastPrinted = new ConcurrentHashMap<>();
    }

    @Override
    public void run() {
        log.debug("Log worker started collecting metrics for {} providers ...", includedProvidersList.size());
        Instant now = Instant.now();

        // With withDeduped false, a deduped provider whose data has not changed is left out of the
        // map, so an unchanged event is not logged again.
        MetricsCollectorConfig mcConfig = MetricsCollectorConfig.builder()
                .applicationMetricsOnly(false)
                .withDeduped(false)
                .build();

        logMetrics(now, collect(mcConfig));
    }

    public void setPlatformDependentLineBreak(boolean config) {
        this.platformDependentLineBreak = config;
    }

    private void logMetrics(Instant now, Map<String, Snapshot> metrics) {
        logMetrics(now, metrics, null);
    }

    // Empty text for either stream is not logged, so a run with nothing new writes no log line.
    private void logMetrics(Instant now, Map<String, Snapshot> metrics, @Nullable String tenantId) {
        MetricOutput metricOutput = openMetricsFormat(false, now, metrics, tenantId);
        if (!metricOutput.getMetrics().isEmpty()) {
            metricsLogger.info(metricOutput.getMetrics());
        }
        if (!metricOutput.getMetricsEvents().isEmpty()) {
            metricEventsLogger.info(metricOutput.getMetricsEvents());
        }
    }

    public String openMetricsCollect() {
        return openMetricsCollect(false);
    }

    public String openMetricsCollect(boolean applicationMetricsOnly) {
        return openMetricsCollect(applicationMetricsOnly, null);
    }

    // Returns the continuous text followed by the deduped text, both with comment lines.
    public String openMetricsCollect(boolean applicationMetricsOnly, @Nullable String tenantId) {
        MetricOutput metricOutput = openMetricsAux(true, applicationMetricsOnly, tenantId);
        return metricOutput.getMetrics() + metricOutput.getMetricsEvents();
    }

    // Order matters: the lastPrinted filter runs before logging, because logMetric overwrites
    // lastPrinted and would otherwise hide every snapshot.
    private MetricOutput openMetricsAux(boolean withComments, boolean applicationMetricsOnly, @Nullable String tenantId) {
        MetricsCollectorConfig mcConfig = MetricsCollectorConfig.builder()
                .withDeduped(withComments)
                .applicationMetricsOnly(applicationMetricsOnly)
                .build();

        Map<String, Snapshot> metricsCollected = collect(mcConfig);

        // Log metrics that are greater than lastPrinted time. Keep track of this.
        Map<String, Snapshot> tobeLogged = metricsCollected
                .entrySet()
                .stream()
                .filter((entry) -> {
                    // Example: a provider printed with updated time 10:00:00 whose snapshot is
                    // still 10:00:00 fails isAfter and is not logged; a provider never printed
                    // always passes.
                    if (null != this.lastPrinted && this.lastPrinted.containsKey(entry.getKey())) {
                        return entry.getValue().getUpdated().isAfter(this.lastPrinted.get(entry.getKey()));
                    }
                    return true;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // One instant serves both the logged and the returned lines, so their sample timestamps
        // match.
        Instant time = Instant.now();
        if (!tobeLogged.isEmpty()) {
            this.logMetrics(time, tobeLogged, tenantId);
        }

        return openMetricsFormat(withComments, time, metricsCollected, tenantId);
    }

    MetricOutput openMetricsFormat(boolean withComments, Instant start, Map<String, Snapshot> allMetrics) {
        return openMetricsFormat(withComments, start, allMetrics, null);
    }

    // Entries are grouped by report type name, and only CONTINUOUS and DEDUPED groups are written;
    // a type with no entries yields null, which writeOpenMetrics skips.
    MetricOutput openMetricsFormat(boolean withComments, Instant start, Map<String, Snapshot> allMetrics, @Nullable String tenantId) {
        Map<String, List<Map.Entry<String, Snapshot>>> groupedReportMetrics = allMetrics.entrySet().stream()
                .collect(Collectors.groupingBy(entry -> entry.getValue().getReportType().name()));

        StringBuilder metrics = new StringBuilder();
        StringBuilder metricsEvents = new StringBuilder();

        writeOpenMetrics(metrics, withComments, start, tenantId, groupedReportMetrics.get(ReportType.CONTINUOUS.name()));
        writeOpenMetrics(metricsEvents, withComments, start, tenantId, groupedReportMetrics.get(ReportType.DEDUPED.name()));

        return MetricOutput.builder()
                .metrics(metrics.toString())
                .metricsEvents(metricsEvents.toString())
                .build();
    }

    private void writeOpenMetrics(StringBuilder builder, boolean withComments, Instant start, @Nullable String tenantId,
                                  @Nullable List<Map.Entry<String, Snapshot>> entries) {
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Snapshot> entry : entries) {
            // Per provider, metrics outside the tenant are dropped and the rest are sorted so
            // equal name and type are adjacent.
            List<Metric> metrics = entry.getValue().getMetrics().stream()
                    .filter(metric -> shouldLogMetric(tenantId, metric))
                    .sorted(METRIC_COMPARATOR)
                    .toList();
            if (withComments) {
                Metric last = null;
                for (Metric m : metrics) {
                    // Comment lines are written only for the first metric of each run. Example:
                    // two "heap" BYTES metrics with different labels give one HELP/UPDATED/TYPE
                    // block followed by two sample lines.
                    boolean needComment = last == null || METRIC_COMPARATOR.compare(last, m) != 0;
                    this.logMetric(needComment, start, builder, entry.getKey(), entry.getValue(), m);
                    last = m;
                }
            } else {
                metrics.forEach(metric -> this.logMetric(false, start, builder, entry.getKey(), entry.getValue(), metric));
            }
        }
    }

    private static boolean shouldLogMetric(@Nullable String tenantId, Metric m) {
        // A null tenantId keeps every metric; otherwise the "tenantid" label must equal it, so
        // metrics without that label are dropped.
        return tenantId == null || tenantId.equals(m.getLabels().get(MetricsCollector.TENANT_ID_KEY));
    }

    private void logMetric(boolean withComments, Instant start, StringBuilder res, String groupName, Snapshot metricSnapshot, Metric metric) {
        // Example: name "heap" gives "_heap"; an empty name adds nothing, so the group name stands
        // alone before the type suffix.
        String metricNameSuffix = !metric.getName().isEmpty() ? ("_" + metric.getName()) : metric.getName();

        MetricNameCommentDetails metricNameComment = this.parseType(metric);
        if (null == metricNameComment) {
            return;
        }

        String nameType = metricNameComment.getNameType();
        String commentType = metricNameComment.getComment();
        // Example: group "jvm", name "heap", type BYTES gives "jvm_heap_bytes".
        String reportedMetricName = String.format("%s%s%s", groupName, metricNameSuffix, nameType);

        // Children are passed a null snapshot, so they never change lastPrinted.
        if (null != metricSnapshot) {
            //groupname is the provider name
            this.lastPrinted.put(groupName, metricSnapshot.getUpdated());
        }

        String lineBreak = this.platformDependentLineBreak ? System.lineSeparator() : "\n";

        if (withComments && !metric.getDescription().isEmpty()) {
            res.append(String.format("# HELP %s %s%s", reportedMetricName, StringUtils.capitalize(metric.getDescription()), lineBreak));
        }
        // metricSnapshot is dereferenced only when comments are requested; child calls always pass
        // false, so their null snapshot never reaches this line.
        if (withComments) {
            res.append(String.format("# UPDATED %s %s%s", reportedMetricName, metricSnapshot.getUpdated().toEpochMilli(), lineBreak));
        }
        if (withComments && !commentType.isEmpty()) {
            res.append(String.format("# TYPE %s %s%s", reportedMetricName, commentType, lineBreak));
        }
        if (metric.getValue() != null) {
            // A sample line holds name, labels, value and the run's start time in epoch millis,
            // for example jvm_heap_bytes{area="x"} 1024 followed by the millis. A null value
            // writes no sample, but comments and children are still written.
            res.append(String.format("%s%s %s %s%s", reportedMetricName, labelsToString(metric.getLabels()), metric.getValue(), start.toEpochMilli(), lineBreak));
        }
        if (metric.getChildren() != null && !metric.getChildren().isEmpty()) {
            // Children are written without HELP, UPDATED or TYPE lines under the same group name.
            // Each child gets the suffix for its own name and type.
            metric.getChildren().forEach(childMetric -> this.logMetric(false, start, res, groupName, null, childMetric));
        }
    }

    /**
     * Prepare key-value type String for input labels
     *
     * @param labels Labels of metrics
     * @return Final generated String
     */
    String labelsToString(Map<String, Object> labels) {
        // No labels means no braces at all on the sample line.
        if (labels.isEmpty()) {
            return "";
        }
        // Keys are sorted for a stable order: labels b=2 and a=x become {a="x",b="2"}.
        return labels.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=\"" + entry.getValue() + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }

    Map<String, Snapshot> collect(MetricsCollectorConfig config) {
        ConcurrentHashMap<String, Snapshot> syncedMap = new ConcurrentHashMap<>();
        // applicationMetricsOnly keeps only providers whose isAllowedInSaas is true; each
        // remaining provider gets its own task writing into the same syncedMap.
        List<Callable<Boolean>> tasks =
                includedProvidersList.stream()
                        .filter(provider -> !config.applicationMetricsOnly || provider.isAllowedInSaas())
                        .map((provider) -> new ProviderProcessor(syncedMap, this.lastUpdated, provider, config.isWithDeduped()))
                        .collect(Collectors.toList());
        try {
            // invokeAll blocks until every task has finished; their Boolean results are not read.
            executorService.invokeAll(tasks);
        } catch (InterruptedException e) {
            log.warn("Exception occurred while invoking threads ...", e);
            // Restores the interrupt flag; the returned map holds whatever the tasks had put so
            // far.
            Thread.currentThread().interrupt();
        }
        return syncedMap;
    }

    // Returns the live cache itself, so callers see and can change the state the tasks use.
    public ConcurrentHashMap<String, Snapshot> getLastUpdated() {
        return this.lastUpdated;
    }

    public ConcurrentHashMap<String, Instant> getLastPrinted() {
        return this.lastPrinted;
    }

    /**
     * This method is responsible for adding correct suffix to the metric name and metric type to the comment when providing
     * metrics in Prometheus format
     *
     * @param metric Metric
     * @return Details about metric name and comments
     */
    MetricNameCommentDetails parseType(Metric metric) {
        String name = "";
        String comment = "";

        if (null != metric.getType()) {
            switch (metric.getType()) {
                case BYTES:
                    name = "_bytes";
                    comment = MetricsCollector.GAUGE;
                    break;
                case GAUGE:
                    name = "_total";
                    comment = MetricsCollector.GAUGE;
                    break;
                case RATIO:
                    name = "_ratio";
                    comment = MetricsCollector.GAUGE;
                    break;
                case COUNTER:
                    name = "_total";
                    comment = MetricsCollector.COUNTER;
                    break;
                case SECONDS:
                    name = "_seconds";
                    comment = MetricsCollector.GAUGE;
                    break;
                case COUNT_COUNTER:
                    name = "_count";
                    comment = MetricsCollector.COUNTER;
                    break;
                case SUM:
                    name = "_sum";
                    comment = MetricsCollector.GAUGE;
                    break;
                case SUMMARY:
                    name = "";
                    comment = MetricsCollector.SUMMARY;
                    break;
                default:
                    name = "";
                    comment = "";
            }
        }
        return MetricNameCommentDetails.builder()
                .comment(comment)
                .nameType(name)
                .build();
    }

    // metrics holds the continuous text and metricsEvents the deduped text.
    @Value
    @Builder
    static class MetricOutput {
        String metrics;
        String metricsEvents;
    }

    @Value
    @Builder
    static class MetricsCollectorConfig {
        boolean withDeduped;
        boolean applicationMetricsOnly;
    }

    public void stop() {
        // shutdown() accepts no new tasks, but tasks already running are allowed to finish.
        executorService.shutdown();
    }
}
