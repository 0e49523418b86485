/*
 * Collects the stored metrics whose keys are configured as aggregated consumption and writes them
 * as log lines. The store is filtered with the key predicate, and the matches go through the base
 * class's aggregateAndThrottle for aggregation, throttling and labelling. When run as a Callable,
 * the result is written to the logger named AGGREGATED_CONSUMPTION_METRICS only if the connected
 * flag in the config is set. The elapsed time is also checked. Any exception is logged, not
 * thrown, and the task still reports true.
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
public class AggregatedConsumptionMetricsProvider extends DefaultMetricsProvider implements Callable<Boolean> {

    private final MetricsStore metricsStore;
    private final Predicate<String> predicate;
    
    private static final String AGGREGATED_CONSUMPTION_METRICS = "AGGREGATED_CONSUMPTION_METRICS";

    public AggregatedConsumptionMetricsProvider(MetricsStore metricsStore, ConfigUtils configUtils, LoggerContext lc) {
       super(configUtils, lc, AGGREGATED_CONSUMPTION_METRICS);
        this.metricsStore = metricsStore;
        // The predicate asks the config for each key's type when the store filters, not when the
        // provider is built. This means config changes to a key's type take effect on the next
        // collection.
        this.predicate = key -> configUtils.getTypeForKey(key) == MetricsType.AGGREGATED_CONSUMPTION;
    }

    @Override
    public List<Metric> collect() {
        log.debug("Going to collect metrics for type {}", MetricsType.AGGREGATED_CONSUMPTION);
        Map<String, List<Metric>> result = metricsStore.getMetricsForType(predicate);
        return aggregateAndThrottle(result);
    }

    @Override
    public Boolean call()  {
        try {
            Instant start = Instant.now();
            List<Metric> metrics = collect();
            // Collection and throttling run even when the flag is false. Only the writing of the
            // lines is skipped.
            if (configUtils.isJpdConnectedValue()) {
                logMetrics(metrics);
            }

            logTimeElapsed(start);
        } catch (Exception e) {
            log.error("Failed to collect metrics log for type {}, got error: ", MetricsType.AGGREGATED_CONSUMPTION, e);
        }
        // True is returned even after a caught failure, so a Future's result cannot signal errors.
        // Failures appear only in the error log.
        return true;
    }
}
