/*
 * A periodic task that, on each run, gathers metrics for every tenant in the shared store map. For
 * each tenant it reuses or creates a ConfigUtils and refreshes it. It then builds four providers
 * over that tenant's store: raw and aggregated, for analytics and consumption. All providers are
 * run together through the executor, and the run waits for them. stopTenant removes a tenant from
 * both maps, which are shared with the caller and changed here, so later runs no longer see it.
 */
package org.jalrenor.metrics.backoffice;

import ch.qos.logback.classic.LoggerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.backoffice.model.MetricsConfigs;
import org.jalrenor.metrics.backoffice.providers.AggregatedAnalyticsMetricsProvider;
import org.jalrenor.metrics.backoffice.providers.AggregatedConsumptionMetricsProvider;
import org.jalrenor.metrics.backoffice.providers.RawAnalyticsMetricsProvider;
import org.jalrenor.metrics.backoffice.providers.RawConsumptionMetricsProvider;
import org.jalrenor.metrics.backoffice.store.MetricsStore;
import org.jalrenor.metrics.backoffice.utils.ConfigUtils;

@Slf4j
public class MetricsCollector extends TimerTask {
    private final ExecutorService executorService;
    private final Function<String, Optional<MetricsConfigs>> configFunc;
    private final String version;
    private final LoggerContext loggerContext;
    private final Map<String, MetricsStore> tenantMetricsStoreMap;
    /**
     * Per-tenant config cache keyed by tenant id; entries are created lazily in run and dropped in
     * stopTenant.
     */
    private final Map<String, ConfigUtils> configUtilsMap;

    public MetricsCollector(ExecutorService executorService, Function<String, Optional<MetricsConfigs>> configFunc,
        Map<String, MetricsStore> tenantMetricsStoreMap, String version, LoggerContext lc, Map<String, ConfigUtils> configUtilsMap) {
        this.executorService = executorService;
        this.configFunc = configFunc;
        this.tenantMetricsStoreMap = tenantMetricsStoreMap;
        this.loggerContext = lc;
        this.version = version;
        this.configUtilsMap = configUtilsMap;
    }

    @Override
    public void run() {
        List<Callable<Boolean>> providers = new ArrayList<>();

        for (Map.Entry<String, MetricsStore> entry : tenantMetricsStoreMap.entrySet()) {
            // computeIfAbsent keeps one ConfigUtils per tenant across runs, so only a tenant's
            // first run builds one.
            ConfigUtils configUtils = configUtilsMap.computeIfAbsent(entry.getKey(),
                tenantId -> new ConfigUtils(configFunc, version, tenantId));

            // Refreshed on every run, before the default config is checked below.
            configUtils.refresh();
            MetricsStore metricsStore = entry.getValue();
            if (configUtils.getDefaultMetricsConfig() == null) {
                log.error("No config found not able to log metrics, check if JFLink is initialized");
                // Without a default config, the tenant's store is cleaned up and none of its four
                // providers is queued for this run.
                metricsStore.cleanUp();
                continue;
            }

            providers.addAll(List.of(
                new RawAnalyticsMetricsProvider(metricsStore, configUtils, loggerContext),
                new AggregatedAnalyticsMetricsProvider(metricsStore, configUtils, loggerContext),
                new RawConsumptionMetricsProvider(metricsStore, configUtils, loggerContext),
                new AggregatedConsumptionMetricsProvider(metricsStore, configUtils, loggerContext)
            ));
        }

        collect(providers);
    }

    public void stopTenant(String tenantId) {
        MetricsStore metricsStore = tenantMetricsStoreMap.get(tenantId);
        if (metricsStore != null) {
            metricsStore.cleanUp();
            tenantMetricsStoreMap.remove(tenantId);
        }

        ConfigUtils configUtils = configUtilsMap.get(tenantId);
        if (configUtils != null) {
            configUtilsMap.remove(tenantId);
        }
        log.info("Metrics collector stopped for tenant {}", tenantId);
    }

    private void collect(List<Callable<Boolean>> providers) {
        try {
            // invokeAll blocks until every provider finishes; the returned Boolean results and any
            // exceptions they hold are ignored.
            executorService.invokeAll(providers);
        } catch (InterruptedException e) {
            log.warn("Exception occurred while invoking threads ...", e);
            // Restore the interrupt flag so the thread running this timer task can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
