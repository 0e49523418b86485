/*
 * Shared pipeline for metric providers. A subclass's collect supplies a key-to-metrics map.
 * aggregateAndThrottle aggregates each key's list, keeps only metrics the config lets through, and
 * adds labels to them. logMetrics then writes each metric as one line to a dedicated logger. Lines
 * longer than the configured limit are dropped, and the resulting warning is rate-limited through
 * a static timestamp shared by every provider in the JVM.
 */
package org.jalrenor.metrics.backoffice.providers;

import ch.qos.logback.classic.LoggerContext;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.jalrenor.metrics.backoffice.MetricsType;
import org.jalrenor.metrics.backoffice.aggregation.Aggregator;
import org.jalrenor.metrics.backoffice.aggregation.AggregatorFactory;
import org.jalrenor.metrics.backoffice.aggregation.AggregatorFunction;
import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;
import org.jalrenor.metrics.backoffice.utils.ConfigUtils;
import org.jalrenor.metrics.backoffice.utils.MetricsConstants;
import org.jalrenor.metrics.backoffice.utils.MetricsUtils;
import org.slf4j.Logger;

@Slf4j
abstract class DefaultMetricsProvider {

    protected final ConfigUtils configUtils;
    /**
     * Metric lines go to this named logger. Diagnostics go to the class's own log, so the two
     * streams stay separate.
     */
    private final Logger logger;
    // Stores the last time WARN log was printed
    private static final AtomicReference<Instant>  lastMetricSizeExceedTime = new AtomicReference<>(Instant.now().minus(Duration.ofMinutes(6)));
    // Minimum interval between two WARN logs (5 minutes)
    private static final long WARNING_LOG_CHECK_INTERVAL = TimeUnit.MINUTES.toSeconds(5) ;

    protected DefaultMetricsProvider(ConfigUtils configUtils, LoggerContext lc, String loggerName) {
        this.configUtils = configUtils;
        this.logger = lc.getLogger(loggerName) ;
    }

    protected abstract List<Metric> collect();

    /**
     * Labels are put directly into each Metric's own label map, so the objects returned by the
     * store or aggregator are changed in place.
     */
    protected List<Metric> aggregateAndThrottle(Map<String, List<Metric>> keyToListMap) {
        List<Metric> throttled = new ArrayList<>();
        for (Map.Entry<String, List<Metric>> entry : keyToListMap.entrySet()) {
            List<Metric> aggregated = aggregate(entry.getValue(), entry.getKey());
             MetricsConfig config = configUtils.getConfigForKey(entry.getKey());
            aggregated.forEach(m -> {
                // The config is asked separately for each aggregated metric under the same key.
                // Some metrics of a key can therefore be kept while later ones are dropped.
                if (configUtils.canLogMetric(entry.getKey())) {
                    // When throttling is done, add a label indicating that this is the last metric
                    // before throttling has done for this metric type during throttling window
                    if (configUtils.isLastLineLogged(entry.getKey())) {
                        m.getLabels().put(MetricsConstants.LAST_THROTTLING_FUNC_LABEL_KEY, "true");
                    }
                    anonymizeFieldsIfRequired(config, m);
                    // Putting the label replaces any version label the metric already carried.
                    m.getLabels().put(MetricsConstants.VERSION_LABEL_KEY, configUtils.getVersion());
                    // A tenant id equal to the single-tenant constant adds no tenant label.
                    if (!configUtils.getTenantId().equals(MetricsConstants.SINGLE_TENANT_KEY)) {
                        m.getLabels().put(MetricsConstants.TENANT_ID_LABEL_KEY, configUtils.getTenantId());
                    }
                    throttled.add(m);
                }
            });
        }
        return throttled;
    }

    protected void logTimeElapsed(Instant start) {
        Instant finish = Instant.now();
        long timeToLogMetricsInSecs = Duration.between(start, finish).toSeconds();
        // toSeconds truncates, so a run of 5.9 s counts as 5 and does not warn. Only runs of 6 s
        // or longer warn.
        if (timeToLogMetricsInSecs > 5) {
            log.warn("Time taken to log metrics is {} ",timeToLogMetricsInSecs);
        }
    }

    private List<Metric> aggregate(List<Metric> raw, String key) {
        MetricsConfig config = configUtils.getConfigForKey(key);
        // When the function is NONE, the raw list is returned unchanged and labelled in place
        // later.
        if (AggregatorFunction.toEnum(config.getAggregationFunction()) != AggregatorFunction.NONE) {
            Aggregator aggregator = AggregatorFactory.getAggregationFunction(config);
            return aggregator.aggregate(config, raw);
        }
        return raw;
    }

    /***
     * This method is responsible for printing warning logs if it exceeds max metric chars across all metrics.
     * This method makes sure logs are printed every WARNING_LOG_CHECK_INTERVAL interval
     */
    public void printWarnLevelLog() {
        Instant currentTime = Instant.now();
        Instant lastTime = lastMetricSizeExceedTime.get();
        log.debug("WARNING_LOG_CHECK_INTERVAL: {}", WARNING_LOG_CHECK_INTERVAL);
        // The comparison is in whole seconds and strictly greater than 300. Exactly 300 s since
        // the last warning stays silent, while 301 s warns.
        if (Duration.between(lastTime, currentTime).toSeconds() > WARNING_LOG_CHECK_INTERVAL) {
            log.warn("Metrics size exceeded the limit of {} characters", configUtils.getMaxCharsPerMetric());
            lastMetricSizeExceedTime.set(Instant.now());
        }
    }

    protected void logMetrics(List<Metric> metrics) {
        boolean isMetricSizeExceeded = false;
        for (Metric m : metrics) {
            MetricsType type = configUtils.getTypeForKey(m.getMetricName());
            // For example, name req, labels {b=2,a=1}, value 3 and timestamp 1000 give
            // req{a="1",b="2"} 3.000000 1000. The %f format always prints six decimals.
            String msg = String.format("%s%s %f %s", m.getMetricName(), labelsToString(m.getLabels()), m.getValue(), getLogTimestamp(type, m));
            // An oversized line is skipped whole, not truncated. Its full text appears only at
            // debug level.
            if (msg.length() > configUtils.getMaxCharsPerMetric()) {
                isMetricSizeExceeded = true;
                log.debug("Skipped logging, Metric {} is more than {} characters", msg, configUtils.getMaxCharsPerMetric());
            } else {
                logger.info(msg);
            }

        }
        // However many metrics are oversized, each call makes at most one attempt to warn.
        if (isMetricSizeExceeded) {
            printWarnLevelLog();
        }
    }

    private String labelsToString(Map<String, String> labels) {
        if (labels.isEmpty()) {
            return "";
        }

        // Sorting by key keeps the label order stable between runs. Values are Java-escaped so
        // quotes and backslashes cannot break the quoting. Keys are written unescaped.
        return labels.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=\"" + StringEscapeUtils.escapeJava(entry.getValue()) + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }
    
    private void anonymizeFieldsIfRequired(MetricsConfig config, Metric m) {
        if (config.getAnonymizeFields() != null && !config.getAnonymizeFields().isEmpty()) {
            config.getAnonymizeFields().forEach(field -> {
                if (m.getLabels().containsKey(field)) {
                    m.getLabels().put(field, MetricsUtils.anonymize(m.getLabels().get(field)));
                }
            });
            // This marker label is added whenever fields are configured, even if none of them were
            // present on this metric.
            m.getLabels().put(MetricsConstants.ANONYMIZED_LABEL_KEY, config.getAnonymizeFields().toString());
        }
    }

    /**
     * Raw metric types keep the time recorded on the metric. All other types are stamped with the
     * moment of logging.
     */
    private long getLogTimestamp(MetricsType type, Metric metric) {
        long timestamp = Instant.now().toEpochMilli();
        if (isRawMetricType(type)) {
            timestamp = metric.getTimestamp();
        }
        return timestamp;
    }

    private boolean isRawMetricType(MetricsType type) {
        return type == MetricsType.RAW_ANALYTICS || type == MetricsType.RAW_CONSUMPTION;
    }
}
