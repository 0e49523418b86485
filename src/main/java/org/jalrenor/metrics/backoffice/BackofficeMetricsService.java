/*
 * Buffers metrics in memory per tenant and hands them to a timer-driven MetricsCollector. log
 * copies each metric with a fresh timestamp into the tenant's MetricsStore, keyed by the tenant id
 * from the context service or by a single fixed key. The constructor sets up logback output and a
 * daemon executor, then starts the collector, which shares the store and config maps. A
 * tenant-deleted event makes the collector stop that tenant. shutdown stops the timer and
 * executor, then for each store runs four providers once on the calling thread, or just cleans the
 * store up when that tenant has no default config.
 */
package org.jalrenor.metrics.backoffice;

import ch.qos.logback.classic.LoggerContext;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.backoffice.exception.BackofficeMetricsException;
import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfigs;
import org.jalrenor.metrics.backoffice.providers.AggregatedAnalyticsMetricsProvider;
import org.jalrenor.metrics.backoffice.providers.AggregatedConsumptionMetricsProvider;
import org.jalrenor.metrics.backoffice.providers.RawAnalyticsMetricsProvider;
import org.jalrenor.metrics.backoffice.providers.RawConsumptionMetricsProvider;
import org.jalrenor.metrics.backoffice.store.MetricsStore;
import org.jalrenor.metrics.backoffice.utils.ConfigUtils;
import org.jalrenor.metrics.backoffice.utils.LoggerUtils;
import org.jalrenor.metrics.backoffice.utils.MetricsConstants;

@Slf4j
public class BackofficeMetricsService {

    /**
     * Shared with the collector; log may write here from many caller threads while the timer
     * thread runs, hence a concurrent map.
     */
    private final Map<String, MetricsStore> tenantMetricsStoreMap = new ConcurrentHashMap<>();
    /**
     * 5 minutes is 300 seconds; the public constructors pass it as the collect interval, so it is
     * both the first delay and the period.
     */
    private static final long INITIAL_COLLECT_DELAY_IN_SECS = TimeUnit.MINUTES.toSeconds(5);
    /**
     * 15 minutes is 900000 ms, passed to the logback setup.
     */
    private static final long DEFAULT_LOG_ROTATION_INTERVAL = TimeUnit.MINUTES.toMillis(15);
    private final long collectIntervalInSec;
    private final Timer timer;
    private final ExecutorService executorService;
    private final TenantContextService tenantContextService;
    private final boolean isMultiTenant;
    private final Function<String, Optional<MetricsConfigs>> configFunc;
    private final String version;
    private final LoggerContext loggerContext;
    /**
     * Handed to the collector; shutdown reads it per tenant to choose between a final collect and
     * a plain cleanup.
     */
    private final Map<String, ConfigUtils> configUtilsMap = new ConcurrentHashMap<>();
    private final TenantRegistryService tenantRegistryService;
    /**
     * Set in startCollect rather than at declaration; the tenant-deletion callback uses it, so
     * startCollect must run before registerForTenantDeletion.
     */
    private MetricsCollector metricsCollector;

    public BackofficeMetricsService(String usageDataDir, Function<String, Optional<MetricsConfigs>> metricsConfigFunction, String version) {
        this(usageDataDir, DEFAULT_LOG_ROTATION_INTERVAL, metricsConfigFunction, version);
    }

    public BackofficeMetricsService(String usageDataDir, long logRotationInterval, Function<String, Optional<MetricsConfigs>> metricsConfigFunction, String version) {
        // Single-tenant defaults: no tenant context service and no tenant registry.
        this(usageDataDir, logRotationInterval, metricsConfigFunction, INITIAL_COLLECT_DELAY_IN_SECS, version, false, null, null);
    }

    public BackofficeMetricsService(String usageDataDir, long logRotationInterval, Function<String, Optional<MetricsConfigs>> metricsConfigFunction, String version, boolean isMultiTenant, TenantContextService tenantContextService) {
        this(usageDataDir, logRotationInterval, metricsConfigFunction, INITIAL_COLLECT_DELAY_IN_SECS, version, isMultiTenant, tenantContextService, null);
    }

    public BackofficeMetricsService(String usageDataDir, long logRotationInterval, Function<String, Optional<MetricsConfigs>> metricsConfigFunction, String version, boolean isMultiTenant, TenantContextService tenantContextService, TenantRegistryService tenantRegistryService) {
        this(usageDataDir, logRotationInterval, metricsConfigFunction, INITIAL_COLLECT_DELAY_IN_SECS, version, isMultiTenant, tenantContextService, tenantRegistryService);
    }

    /**
     * init runs last so every field is set before the timer and collector start; init logs rather
     * than throws, so a service can exist without collection running.
     */
    BackofficeMetricsService(String usageDataDir, long logRotationInterval, Function<String, Optional<MetricsConfigs>> metricsConfigFunction, long collectIntervalInSec, String version, boolean isMultiTenant, TenantContextService tenantContextService, TenantRegistryService tenantRegistryService) {
        this.collectIntervalInSec = collectIntervalInSec;
        this.loggerContext = LoggerUtils.setupLogbackForMetrics(usageDataDir, logRotationInterval);
        this.timer = new Timer();
        this.executorService = createExecutorService(4);
        this.tenantContextService = tenantContextService;
        this.isMultiTenant = isMultiTenant;
        this.configFunc = metricsConfigFunction;
        this.version = version;
        this.tenantRegistryService = tenantRegistryService;
        init();
    }

    /**
     * Only a missing name, or multi-tenant mode without a context service, reaches the caller as
     * an exception; later failures, such as a missing tenant context, are only logged.
     */
    public void log(Metric metric) throws BackofficeMetricsException {
        if (metric == null || metric.getMetricName() == null) {
            throw new BackofficeMetricsException("no metric name is passed which is mandatory, skipping to log this metric");
        }

        if(isMultiTenant && tenantContextService == null) {
            throw new BackofficeMetricsException("TenantContextService is not provided, skipping to log this metric");
        }

        // Copying means later changes to the caller's map never reach the stored metric; null
        // labels become an empty map.
        Map<String, String> labels = new HashMap<>();
        if(metric.getLabels() != null) {
            labels.putAll(metric.getLabels());
        }
        // The caller's timestamp is ignored and replaced with the current time.
        Metric metricToStore = Metric.builder()
                .metricName(metric.getMetricName())
                .value(metric.getValue())
                .labels(labels)
                .timestamp(Instant.now().toEpochMilli())
                .build();

        try {
            Instant start = Instant.now();
            String tenantId = getTenantId();
            // Metrics for inactive tenants are dropped with only a debug log; the first metric for
            // a tenant creates its store.
            if (isTenantActive(tenantId)) {
                tenantMetricsStoreMap.computeIfAbsent(tenantId, v -> new MetricsStore()).add(metricToStore);
            }
            Instant finish = Instant.now();
            // warn when storing the metric took longer than 50ms
            long timeToStoreMetricsInMillis = Duration.between(start, finish).toMillis();
            // For example, 51 ms logs a warning while exactly 50 ms does not.
            if (timeToStoreMetricsInMillis > 50) {
                log.warn("Time taken to add metrics to store is {}", timeToStoreMetricsInMillis);
            }
        } catch (Exception e) {
            log.error("Failed to add metrics log to store", e);
        }

    }

    /**
     * The timer is cancelled first so no new collect run starts, and the executor is stopped
     * before the final collect.
     */
    public void shutdown() {
        timer.cancel();
        shutdownExecutorServiceAndAwaitTermination();
        for(Map.Entry<String, MetricsStore> entry : tenantMetricsStoreMap.entrySet()) {
            ConfigUtils configUtils = configUtilsMap.get(entry.getKey());
            // Without a default config the providers cannot run, so the store is only cleaned up.
            if (configUtils == null || configUtils.getDefaultMetricsConfig() == null) {
                entry.getValue().cleanUp();
            } else {
                MetricsStore store = entry.getValue();
                List<Callable<Boolean>> providers = List.of(new RawAnalyticsMetricsProvider(store, configUtils, loggerContext),
                        new AggregatedAnalyticsMetricsProvider(store, configUtils, loggerContext),
                        new RawConsumptionMetricsProvider(store, configUtils, loggerContext),
                        new AggregatedConsumptionMetricsProvider(store, configUtils, loggerContext));
                // A failing provider is logged and the remaining providers still run.
                providers.forEach(provider -> {
                    try {
                        provider.call();
                    } catch (Exception e) {
                        log.error("Failed to run final collect on shutdown", e);
                    }
                });
            }
        }
    }

    /**
     * If startCollect throws, tenant-deletion registration is skipped too.
     */
    private void init() {
        try {
            startCollect();
            registerForTenantDeletion();
        } catch (Exception e) {
            log.error("Failed to start metrics service", e);
        }
    }

    private void startCollect() {
        metricsCollector = new MetricsCollector(executorService, configFunc, tenantMetricsStoreMap, version, loggerContext, configUtilsMap);
        // The first run comes after one full interval; with 300 seconds both delay and period are
        // 300000 ms.
        timer.scheduleAtFixedRate(metricsCollector, TimeUnit.SECONDS.toMillis(collectIntervalInSec), TimeUnit.SECONDS.toMillis(collectIntervalInSec));
    }

    /**
     * In multi-tenant mode a missing context throws; log catches this and logs it as an error.
     */
    private String getTenantId() throws BackofficeMetricsException {
        if(isMultiTenant) {
            Optional<TenantContext> tenantContext = tenantContextService.getOptionalTenantContext();
            if(tenantContext.isPresent()) {
                return tenantContext.get().getId();
            } else {
                throw new BackofficeMetricsException("TenantContext not found, skipping to log this metric");
            }
        }
        // The one store used by every metric when the service is not multi-tenant.
        return MetricsConstants.SINGLE_TENANT_KEY;
    }

    private void shutdownExecutorServiceAndAwaitTermination() {
        if(executorService == null) {
            return;
        }
        log.info("Shutting down scheduled executor service");
        executorService.shutdown();
        try {
            // Waits at most one second, then forces shutdown and logs each queued task that never
            // started.
            if (!executorService.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                log.warn("Scheduled executor service did not terminate in the specified time, calling shutdownNow");
                List<Runnable> runnables = executorService.shutdownNow();
                runnables.forEach(r -> log.warn("Task was not completed: {}", r));
            }
        } catch (InterruptedException e) {
            log.warn("Error shutting down scheduled executor service, calling shutdownNow", e);
            executorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }

    private ScheduledThreadPoolExecutor createExecutorService(int poolSize) {
        ThreadFactory threadFactory = new DefaultThreadFactory("BackofficeMetricService-Job");
        // DiscardPolicy drops tasks submitted after shutdown without an exception.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(poolSize, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        // After shutdown neither delayed nor periodic tasks keep running, and cancelled tasks
        // leave the queue at once.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executor.setRemoveOnCancelPolicy(true);
        executor.setCorePoolSize(poolSize);
        executor.setMaximumPoolSize(10);
        return executor;
    }

    /**
     * Every thread gets the same name, and as a daemon it does not keep the JVM alive.
     */
    private static final class DefaultThreadFactory implements ThreadFactory {

        private final String threadName;

        public DefaultThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadName);
            thread.setDaemon(true);
            return thread;
        }
    }

    private void registerForTenantDeletion() {
        if (tenantRegistryService != null) {
            // On deletion the collector is told to stop the tenant; this store map is not touched
            // here.
            tenantRegistryService.registerForTenantDeleted("BA Metrics - tenant deleted", tenantId -> {
                log.info("Tenant {} is deleted, cleaning up metrics store", tenantId);
                metricsCollector.stopTenant(tenantId);
            });
        }
    }

    /**
     * Without a registry every tenant counts as active; only a TenantRegistryException means
     * inactive, and other exceptions reach the catch in log.
     */
    private boolean isTenantActive(String tenantId) {
        try {
            if (tenantRegistryService != null) {
                tenantRegistryService.getTenantContext(tenantId);
            }
            return true;
        } catch (TenantRegistryException e) {
            log.debug("Tenant {} is not active: {}", tenantId, e.getMessage());
            return false;
        }
    }

}
