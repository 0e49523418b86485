/*
 * Buffers incoming metrics in one lock-free queue per metric name, so producers can call add while
 * providers drain. Readers pick names with a predicate and take the queued metrics out, leaving
 * the store ready for the next batch.
 */
package org.jalrenor.metrics.backoffice.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jalrenor.metrics.backoffice.model.Metric;

public class MetricsStore {
    private final Map<String, ConcurrentLinkedQueue<Metric>> store;

    public MetricsStore() {
        this.store = new ConcurrentHashMap<>();
    }

    public void add(Metric metric) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent first adds for a name
        // share one queue.
        store.computeIfAbsent(metric.getMetricName(), v -> new ConcurrentLinkedQueue<>()).add(metric);
    }

    public Map<String, List<Metric>> getMetricsForType(Predicate<String> predicate) {
        // Names stay in the map after draining, so a matching name with no new metrics yields an
        // empty list.
        return store.entrySet().stream()
                .filter(entry -> predicate.test(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> getComputedMetrics(entry.getValue())));
    }

    public List<Metric> getComputedMetrics(ConcurrentLinkedQueue<Metric> metricsQueue) {
        List<Metric> metrics = new ArrayList<>();

        // Size is read once; metrics added during the loop stay queued for the next pass.
        int currentSize = metricsQueue.size();
        for (int i = 0; i < currentSize; i++) {
            metrics.add(metricsQueue.remove());
        }

        return metrics;
    }

    public void cleanUp() {
        // Metrics queued but not yet collected are dropped.
        store.clear();
    }
}
