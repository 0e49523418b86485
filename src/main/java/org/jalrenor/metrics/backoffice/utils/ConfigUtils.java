/*
 * Holds one tenant's metric configuration, fetched through a supplier function keyed by tenant id,
 * and answers per-name questions about it. getTypeForKey maps each metric name to one of four
 * types from its config's type and aggregation function, and the throttler map tracks per-name log
 * limits. The constructor loads nothing: refresh must run before lookups, since until then the
 * default config is null and getTypeForKey would throw for any name.
 */
package org.jalrenor.metrics.backoffice.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.backoffice.MetricsType;
import org.jalrenor.metrics.backoffice.aggregation.AggregatorFunction;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;
import org.jalrenor.metrics.backoffice.model.MetricsConfigs;

@Getter
@Slf4j
public class ConfigUtils {

    private final Function<String, Optional<MetricsConfigs>> metricsConfigsSupplier;
    /**
     * Replaced entries are written in place by refresh; no getter exposes it.
     */
    @Getter(AccessLevel.NONE)
    private Map<String, MetricsConfig> metricsConfigMap;
    private MetricsConfig defaultMetricsConfig;
    private long aggregationPeriodMinutes;
    private boolean jpdConnectedValue;
    private long maxCharsPerMetric;
    private final String version;
    private final String tenantId;
    /**
     * Map from metric-name to its related MetricThrottler instance.
     */
    @Getter(AccessLevel.NONE)
    private Map<String, MetricThrottler> throttlerMap;

    public ConfigUtils(Function<String, Optional<MetricsConfigs>> metricsConfigsSupplier, String version, String tenantId) {
        this.metricsConfigsSupplier = metricsConfigsSupplier;
        this.metricsConfigMap = new HashMap<>();
        this.throttlerMap = new ConcurrentHashMap<>();
        this.version = version;
        this.tenantId = tenantId;
    }

    /**
     * An empty Optional leaves every previous value untouched; entries are overwritten by name and
     * never removed.
     */
    private void init() {
        try {
            Optional<MetricsConfigs> optionalMetricsConfigs = metricsConfigsSupplier.apply(tenantId);
            if (optionalMetricsConfigs.isPresent()) {
                MetricsConfigs metricsConfigs = optionalMetricsConfigs.get();
                this.aggregationPeriodMinutes = metricsConfigs.getAggregationPeriodMinutes();
                this.defaultMetricsConfig = metricsConfigs.getDefaultConfig();
                this.jpdConnectedValue = metricsConfigs.isJpdConnected();
                // Non-positive values fall back to 2000, so 0 gives 2000 and 500 stays 500.
                this.maxCharsPerMetric = metricsConfigs.getMaxCharsPerMetric() <= 0 ? 2000 : metricsConfigs.getMaxCharsPerMetric();
                metricsConfigs.getMetricsConfigs().forEach(m -> metricsConfigMap.put(m.getMetricName(), m));
            }
        } catch (Exception e) {
            // A failure part way leaves the fields partly updated.
            log.error("Error while loading metrics config", e);
        }
    }

    public void refresh() {
        init();
    }

    public MetricsType getTypeForKey(String key) {
        MetricsConfig config = getConfigForKey(key);
        AggregatorFunction aggregationFunction = AggregatorFunction.toEnum(config.getAggregationFunction());
        // Exact, case-sensitive match: type "analytics" with function NONE gives RAW_ANALYTICS;
        // any other type with a non-NONE function gives AGGREGATED_CONSUMPTION.
        if (config.getType().equals(MetricsConstants.ANALYTICS_KEY)) {
            return aggregationFunction != AggregatorFunction.NONE ? MetricsType.AGGREGATED_ANALYTICS : MetricsType.RAW_ANALYTICS;
        }
        return aggregationFunction != AggregatorFunction.NONE ? MetricsType.AGGREGATED_CONSUMPTION : MetricsType.RAW_CONSUMPTION;
    }

    public MetricsConfig getConfigForKey(String key) {
        // Names missing from the loaded configs use the default config.
        return metricsConfigMap.getOrDefault(key, defaultMetricsConfig);
    }

    public boolean canLogMetric(String key) {
        // Throttlers are created lazily per name; the limit comes from the current config, so a
        // refresh changes it without resetting the count.
        return throttlerMap.computeIfAbsent(key, v -> new MetricThrottler()).canLog(getConfigForKey(key).getThrottling());
    }

    public boolean isLastLineLogged(String key) {
        // Shares the throttler created by canLogMetric for the same name.
        return throttlerMap.computeIfAbsent(key, v -> new MetricThrottler()).isLastLineLogged(getConfigForKey(key).getThrottling());
    }
}
