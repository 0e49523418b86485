/*
 * Same collect-then-log cycle as the aggregated provider, but selects metrics classified as
 * RAW_ANALYTICS, meaning an "analytics" config whose aggregation function is NONE. Each call
 * drains the matching store queues, passes them through the inherited aggregateAndThrottle, logs
 * them only when the connected flag is set, and records the time spent. Exceptions are caught and
 * logged.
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
public class RawAnalyticsMetricsProvider extends DefaultMetricsProvider implements Callable<Boolean> {

    private final MetricsStore metricsStore;
    private final Predicate<String> predicate;

    private static final String RAW_ANALYTICS_METRICS = "RAW_ANALYTICS_METRICS";

    public RawAnalyticsMetricsProvider(MetricsStore metricsStore, ConfigUtils configUtils, LoggerContext lc) {
        super(configUtils, lc, RAW_ANALYTICS_METRICS);
        this.metricsStore = metricsStore;
        // Evaluated per metric name at each collection, using the current config or the default
        // config for names not listed.
        this.predicate = key -> configUtils.getTypeForKey(key) == MetricsType.RAW_ANALYTICS;
    }

    @Override
    public List<Metric> collect() {
        log.debug("Going to collect metrics for type {}", MetricsType.RAW_ANALYTICS);
        Map<String, List<Metric>> result = metricsStore.getMetricsForType(predicate);
        return aggregateAndThrottle(result);
    }

    @Override
    public Boolean call() {
        try {
            Instant start = Instant.now();
            List<Metric> metrics = collect();
            // Metrics are already removed from the store at this point, so a false flag discards
            // them.
            if (configUtils.isJpdConnectedValue()) {
                logMetrics(metrics);
            }
            logTimeElapsed(start);
        } catch (Exception e) {
            log.error("Failed to collect metrics log for type {}, got error: ", MetricsType.RAW_ANALYTICS, e);
        }

        // Callers cannot detect a failed pass from this value.
        return true;
    }

}
