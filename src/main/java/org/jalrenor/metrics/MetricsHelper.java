package org.jalrenor.metrics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsHelper {
    private static final Logger log = LoggerFactory.getLogger(MetricsHelper.class);

    private List<MetricProvider> providers;

    // Adoption collectors keyed by service name and the executor they are scheduled on.
    private final Map<List<Object>, MetricsCollector> adoptionCollectors = new HashMap<>();

    private static final long INTERVAL_PERIOD_SECONDS = 30L;

    public MetricsHelper(List<MetricProvider> providers, List<String> excludedProviders) {
        this.providers = filterProviders(providers, excludedProviders);
    }

    public List<MetricProvider> getProviders() {
        return providers;
    }

    /**
     * Apply a predicate to exclude unwanted providers from creating metrics.
     *
     * @param providers            to be filtered
     * @param excludedProviderList that need to be excluded from metric collection
     * @return filtered list of providers
     */
    private List<MetricProvider> filterProviders(List<MetricProvider> providers, List<String> excludedProviderList) {
        // Providers are matched by exact name.
        Predicate<MetricProvider> isExcluded = provider -> excludedProviderList.contains(provider.getName());

        // Removes from the given list in place and returns that same list. The caller's list is
        // changed and must support removal.
        providers.removeIf(isExcluded);
        return providers;
    }

    public MetricsCollector start(Logger metricsLogger, Logger metricsEventLogger, long interval,
                                  ScheduledExecutorService scheduledExecutorService) {
        log.info("Initializing Metrics collector and logger...");
        // The pool is sized from the current provider count. Providers added later do not resize
        // it.
        MetricsCollector collector = new MetricsCollector(this, metricsLogger, metricsEventLogger,
                initProviderThreadpool(providers.size()));
        // Fall back to the default interval when none is given
        interval = interval == 0 ? INTERVAL_PERIOD_SECONDS : interval;

        // The first run starts at once. Each next run starts one interval after the previous run
        // finishes.
        scheduledExecutorService.scheduleWithFixedDelay(collector, 0L, interval, TimeUnit.SECONDS);
        return collector;
    }

    @Deprecated
    public MetricsCollector startAdoption(Logger usageMetricsLogger, long interval, ScheduledExecutorService scheduledExecutorService) {
        log.info("Initializing Metrics collector and logger for feature adoption...");
        // The pool keep-alive uses the interval before the zero default is applied. An interval of
        // 0 therefore gives idle threads a keep-alive of 0.
        MetricsCollector adoptionMetricsCollector = new MetricsCollector(this, usageMetricsLogger, null,
                initAdoptionProviderThreadpool(providers.size(), interval));
        // Fall back to the default interval when none is given
        interval = interval == 0 ? INTERVAL_PERIOD_SECONDS : interval;

        scheduledExecutorService.scheduleWithFixedDelay(adoptionMetricsCollector, 0L, interval, TimeUnit.SECONDS);
        return adoptionMetricsCollector;
    }

    /**
     * Start metric collector for adoption.
     * If adoption is already enabled, the provider is only reset instead of being added again.
     *
     * @param usageMetricsLogger       logger the adoption metrics are written to
     * @param serviceName              name of the service the adoption provider belongs to
     * @param adoptionProvider         provider to add and reset
     * @param interval                 collection interval in seconds
     * @param scheduledExecutorService must not be a executor which is already terminated / destroyed.
     * @return the started adoption metrics collector
     * @throws Exception If scheduledExecutorService is shut down or in terminated state.
     */
    public MetricsCollector startAdoption(Logger usageMetricsLogger, String serviceName, MetricProvider adoptionProvider, long interval, ScheduledExecutorService scheduledExecutorService) throws Exception {
        if (scheduledExecutorService.isShutdown()) {
            throw new Exception("ScheduledExecutorService instance provided is in terminated state.");
        }
        // refresh case : just reset the provider and skip adding it to providers list
        if (!isAdoptionEnabled(serviceName)) {
            // The provider is added only once per service name. Later calls only reset it.
            providers.add(adoptionProvider);
        }
        ((FeatureAdoptionProvider) adoptionProvider).reset();
        // A refresh on the executor already used for the service keeps the collector scheduled
        // there. Otherwise a new collector and thread pool are built and scheduled.
        return adoptionCollectors.computeIfAbsent(List.of(serviceName, scheduledExecutorService),
                key -> startAdoption(usageMetricsLogger, interval, scheduledExecutorService));
    }

    public MetricsHelper stopAdoption(String serviceName, ScheduledExecutorService scheduledExecutorService) {
        List<String> listExcludingAdoption = new ArrayList<>();
        listExcludingAdoption.add(getAdoptionProviderName(serviceName));
        // Removes the provider named "adoption_" + serviceName. Shutting down the executor also
        // stops every other task scheduled on it.
        providers = filterProviders(providers, listExcludingAdoption);
        adoptionCollectors.keySet().removeIf(key -> key.get(0).equals(serviceName));
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        return this;
    }

    public boolean isAdoptionEnabled(String serviceName) {
        return providers.stream().filter(provider -> getAdoptionProviderName(serviceName).equals(provider.getName())).findAny().isPresent();
    }

    static int getThreadPoolSize(int numOfProviders) {
        // Thread pool size = 1 + (num of providers / 2)
        // Max threads size = 5
        int threadPoolSize = Math.min((numOfProviders / 2) + 1, 5);
        log.debug("Num of providers: {}, Thread pool size: {}", numOfProviders, threadPoolSize);
        return threadPoolSize;
    }

    private ExecutorService initProviderThreadpool(int numOfProviders) {
        int threadPoolSize = getThreadPoolSize(numOfProviders);
        // All threads get the same name "MetricsJob", because the format has no counter.
        return Executors.newFixedThreadPool(threadPoolSize, new ThreadFactoryBuilder().setNameFormat("MetricsJob").build());
    }

    private ExecutorService initAdoptionProviderThreadpool(int size, long interval) {
        // With no core threads and a SynchronousQueue, nothing is queued. A task that finds all
        // size threads busy is rejected.
        return new ThreadPoolExecutor(0, Math.max(1, size),
                Math.min(interval, 60L), TimeUnit.SECONDS,
                new SynchronousQueue<>());
    }

    private String getAdoptionProviderName(String serviceName) {
        return "adoption_" + serviceName;
    }
}
