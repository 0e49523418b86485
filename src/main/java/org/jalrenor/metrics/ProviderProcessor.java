/*
 * Decides for one provider whether to reuse its cached snapshot or collect fresh metrics, and puts
 * the result into the shared map under the provider's name. A deduped provider whose data has not
 * changed since the cached snapshot is returned only on request. Any provider whose cache is
 * younger than its refresh interval is reused. Otherwise the processor collects fresh metrics and
 * stores the new snapshot in lastUpdated for later runs.
 */
package org.jalrenor.metrics;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.MetricProvider.ReportType;
import org.jalrenor.metrics.model.Snapshot;

@SuppressWarnings("UnstableApiUsage")
@Slf4j
public class ProviderProcessor implements Callable<Boolean> {

    private final Map<String, Snapshot> syncedMap;
    /**
     * Cache shared with the collector; read to decide reuse and written after a fresh collection.
     */
    private final Map<String, Snapshot> lastUpdated;
    private final MetricProvider provider;
    private final boolean withDeduped;

    public ProviderProcessor(Map<String, Snapshot> syncedMap, Map<String, Snapshot> lastUpdated, MetricProvider provider,
                             boolean withDedupedMetrics) {
        this.syncedMap = syncedMap;
        this.lastUpdated = lastUpdated;
        this.provider = provider;
        this.withDeduped = withDedupedMetrics;
    }

    @Override
    public Boolean call() {
        log.debug("Started processing provider to check if collection is needed : {}", this.provider.getName());
        try {
            ReportType reportType = this.provider.getReportType();
            String providerName = this.provider.getName();
            long refreshRate = this.provider.getRefreshIntervalMillis();

            Snapshot lastUpdatedMetrics = this.lastUpdated.getOrDefault(providerName, null);
            // Unchanged deduped data: the provider's last change is not after the cached snapshot
            // time. Example: change at 1000 ms, cached snapshot at 1500 ms, so the snapshot is
            // reused.
            if (null != lastUpdatedMetrics && reportType.equals(ReportType.DEDUPED)
                    && !Instant.ofEpochMilli(this.provider.getLastUpdatedMillis()).isAfter(lastUpdatedMetrics.getUpdated())) {
                if (this.withDeduped) {
                    this.syncedMap.put(providerName, lastUpdatedMetrics);
                }
                return true;
            }

            // Example: refresh interval 60000 ms and a snapshot 20000 ms old means the cached
            // snapshot is returned without collecting.
            if (null != lastUpdatedMetrics && Duration.between(lastUpdatedMetrics.getUpdated(), Instant.now()).toMillis() < refreshRate) {
                this.syncedMap.put(providerName, lastUpdatedMetrics);
            } else {
                List<Metric> metrics = this.provider.collect();
                metrics.stream().forEach(metric -> {
                    // The first metric creates the snapshot stamped with the current time; each
                    // later put replaces it with a new snapshot sharing the same list and time.
                    Snapshot currentSnapshot = this.syncedMap.computeIfAbsent(providerName,
                            k -> Snapshot.builder()
                                    .updated(Instant.now())
                                    .metrics(new ArrayList<>(metrics.size()))
                                    .reportType(reportType)
                                    .build());
                    List<Metric> metricList = currentSnapshot.getMetrics();
                    metricList.add(metric);
                    this.syncedMap.put(providerName, Snapshot.builder()
                            .updated(currentSnapshot.getUpdated())
                            .metrics(metricList)
                            .reportType(reportType)
                            .build());
                });

                // An empty collect() result puts nothing, so the cache keeps its old snapshot and
                // the provider is absent from this run.
                if (this.syncedMap.containsKey(providerName)) {
                    Snapshot metricSnapshot = this.syncedMap.get(providerName);
                    this.lastUpdated.put(providerName, metricSnapshot);
                }
            }
        } catch (Exception e) {
            // Any exception gives false; metrics already added stay in the shared map.
            log.warn("Exception while collecting metrics from provider {} ", provider.getName(), e);
            return false;
        }
        log.debug("Completed processing for provider : {}", this.provider.getName());
        return true;
    }
}
