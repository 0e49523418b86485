/*
 * Gathers the metrics whose configuration classifies them as aggregated analytics from the shared
 * MetricsStore and passes them to the inherited aggregateAndThrottle step. As a Callable, each
 * call runs one collection pass, sends the result to logMetrics only when the config's connected
 * flag is set, and then records the elapsed time. Which metrics match is decided by ConfigUtils at
 * collection time, not at construction.
 */
package org.jalrenor.metrics.backoffice.providers;

import ch.qos.logback.classic.LoggerContext;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.backoffice.MetricsType;
import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.store.MetricsStore;
import org.jalrenor.metrics.backoffice.utils.ConfigUtils;

@Slf4j
public class AggregatedAnalyticsMetricsProvider extends DefaultMetricsProvider implements Callable<Boolean> {

    private final MetricsStore metricsStore;
    private final Predicate<String> predicate;

    private static final String AGGREGATED_ANALYTICS_METRICS = "AGGREGATED_ANALYTICS_METRICS";

    public AggregatedAnalyticsMetricsProvider(MetricsStore metricsStore, ConfigUtils configUtils, LoggerContext lc) {
        super(configUtils, lc, AGGREGATED_ANALYTICS_METRICS);
        this.metricsStore = metricsStore;
        // The lambda asks ConfigUtils on every test, so after a refresh a metric name can move
        // between providers; unknown names are classified by the default config.
        this.predicate = key -> configUtils.getTypeForKey(key) == MetricsType.AGGREGATED_ANALYTICS;
    }

    @Override
    public List<Metric> collect() {
        log.debug("Going to collect metrics for type {}", MetricsType.AGGREGATED_ANALYTICS);
        // getMetricsForType drains the matching queues, so these metrics are gone from the store
        // and a second call will not return them again.
        Map<String, List<Metric>> result = metricsStore.getMetricsForType(predicate);
        return aggregateAndThrottle(result);
    }

    @Override
    public Boolean call() {
        try {
            Instant start = Instant.now();
            List<Metric> metrics = collect();
            // Collection and draining happen even when the flag is false, so in that case the
            // drained metrics are simply dropped.
            if (configUtils.isJpdConnectedValue()) {
                logMetrics(metrics);
            }
            logTimeElapsed(start);
        } catch (Exception e) {
            log.error("Failed to collect metrics log for type {}, got error: ", MetricsType.AGGREGATED_ANALYTICS, e);
        }

        // Failures are only logged, so the result is true whether the pass succeeded or not.
        return true;
    }

}
