/*
 * Collects the stored metrics whose keys are configured as raw consumption and writes them as log
 * lines. It works the same way as the aggregated provider: filter the store by key type, run the
 * base class's aggregation and throttling, and log through the named logger only when the
 * connected flag is set. Because the type is raw, logMetrics keeps each metric's own timestamp
 * instead of the logging time. Exceptions are caught and logged, and call always returns true.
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
public class RawConsumptionMetricsProvider extends DefaultMetricsProvider implements Callable<Boolean> {

    private final MetricsStore metricsStore;
    private final Predicate<String> predicate;
    private static final String RAW_CONSUMPTION_METRICS = "RAW_CONSUMPTION_METRICS";

    public RawConsumptionMetricsProvider(MetricsStore metricsStore, ConfigUtils configUtils, LoggerContext lc) {
        super(configUtils, lc, RAW_CONSUMPTION_METRICS);
        this.metricsStore = metricsStore;
        // The key's type is looked up at filtering time, so a key reclassified in the config moves
        // between providers on the next run.
        this.predicate = key -> configUtils.getTypeForKey(key) == MetricsType.RAW_CONSUMPTION;
    }

    @Override
    public List<Metric> collect() {
        log.debug("Going to collect metrics for type {}", MetricsType.RAW_CONSUMPTION);
        Map<String, List<Metric>> result = metricsStore.getMetricsForType(predicate);
        return aggregateAndThrottle(result);
    }

    @Override
    public Boolean call() {
        try {
            Instant start = Instant.now();
            List<Metric> metrics = collect();
            if (configUtils.isJpdConnectedValue()) {
                logMetrics(metrics);
            }
            logTimeElapsed(start);
        } catch (Exception e) {
            log.error("Failed to collect metrics log for type {}, got error: ", MetricsType.RAW_CONSUMPTION, e);
        }
        // True is returned even after a caught failure, so callers can see failures only through
        // the error log.
        return true;
    }
}
