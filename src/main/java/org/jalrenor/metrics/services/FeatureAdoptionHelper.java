/*
 * Records feature usage as counter samples in a metrics store and turns the stored samples back
 * into count and sum metrics. Each track call builds a colon-separated store name from the
 * feature, domain, action and labels, and registers that store, creating its config on first use.
 * It then updates a running counter kept per name and per outcome, and adds a sample holding that
 * counter, the outcome and the labels. collect walks every registered store, reads its computed
 * snapshot and emits metrics for non-zero counts. trackUnset clears a store's data, counters and
 * registration, so collect skips it afterwards.
 */
package org.jalrenor.metrics.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.metrics.model.Counter;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.Sample;
import org.jalrenor.metrics.model.StoreConfig;
import org.jalrenor.metrics.model.TrackingSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureAdoptionHelper {

    private static final Logger log = LoggerFactory.getLogger(FeatureAdoptionHelper.class);
    /**
     * Store names registered by prepareStore; collect reads each one.
     */
    private final Set<String> stores = new HashSet<>();
    private final MetricsStorageClient metricsStorageClient = new MetricsStorageClient();
    /**
     * Running counters keyed by store name, or by the _count and _sum names from trackAverage,
     * kept in one map for successful samples and one for failed ones.
     */
    private final Map<String, Counter> successCounters = new HashMap<>();
    private final Map<String, Counter> failureCounters = new HashMap<>();

    /**
     * The first three colon-separated parts of a store name give the metric name and the domain
     * and action labels; later parts are not read, since the sample's own labels are copied in.
     * For example, store "Login:web:click" yields name "login", domain "web" and action "click".
     */
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        this.stores.forEach(store -> {
            String[] splits = store.split(":");
            String featureName = splits[0];
            String domain = splits[1];
            String action = splits[2];

            try {
                List<Sample<?>> results = this.metricsStorageClient.getComputedSnapshot(store);
                results.forEach(res -> {
                    Map<String, Object> labels = new HashMap<>();
                    labels.put("domain", domain.toLowerCase());
                    labels.put("action", action.toLowerCase());

                    // Only failed samples get a success label, whose value is the string "false".
                    if (res.getSampleValue("success").equals(false)) {
                        labels.put("success", res.getSampleValue("success").toString());
                    }

                    if (res.getSampleValue("labels") != null) {
                        Map<String, String> sampleLabels = res.getSampleValue("labels");
                        for (Map.Entry<String, String> entry : sampleLabels.entrySet()) {
                            labels.put(entry.getKey(), entry.getValue());
                        }
                    }

                    Counter count = res.getSampleValue("count");
                    // A zero count, for example after decreasing back to zero, emits no count
                    // metric.
                    if (count.getCount() != 0) {
                        metrics.add(Metric.builder().name(featureName.toLowerCase()).description(featureName.toLowerCase()).value((long) count.getCount()).type(Metric.MetricType.COUNT_COUNTER).labels(labels).build());
                    }

                    if (res.getSampleValue("sum") != null) {
                        Counter sum = res.getSampleValue("sum");
                        // The sum metric is also gated on a non-zero count.
                        if (count.getCount() != 0) {
                            metrics.add(Metric.builder().name(featureName.toLowerCase()).description(featureName.toLowerCase()).value(sum.getCount()).type(Metric.MetricType.SUM).labels(labels).build());
                        }
                    }
                });
            } catch (Exception e) {
                // A failing store is logged and skipped, and the remaining stores are still
                // collected.
                log.error("[Metrics Framework] Exception during getComputedSnapshot() for store name: {}", store, e);
            }
        });
        return metrics;
    }

    public void trackIncrease(TrackingSchema trackingSample) throws Exception {
        String storeName = prepareStore(trackingSample);
        // The sample carries the cumulative counter for this name and outcome, not just this
        // call's value.
        Counter counter = prepareCounter(storeName, trackingSample.getValue(), trackingSample.isSuccess(), true, false);
        Map<String, Object> value = new HashMap<>();
        value.put("count", counter);
        value.put("success", trackingSample.isSuccess());
        value.put("labels", trackingSample.getLabels());
        this.metricsStorageClient.addSample(storeName, new Sample(value));
    }

    public void trackDecrease(TrackingSchema trackingSample) throws Exception {
        String storeName = prepareStore(trackingSample);
        Counter counter = prepareCounter(storeName, trackingSample.getValue(), trackingSample.isSuccess(), false,false);
        Map<String, Object> value = new HashMap<>();
        value.put("count", counter);
        value.put("success", trackingSample.isSuccess());
        value.put("labels", trackingSample.getLabels());
        this.metricsStorageClient.addSample(storeName, new Sample(value));
    }

    public void trackAverage(TrackingSchema trackingSample) throws Exception {
        String storeName = prepareStore(trackingSample);
        // Count grows by 1 per call and sum by the value, so tracking 4 and then 6 gives count 2
        // and sum 10, a mean of 5.
        Counter countCounter = prepareCounter(storeName + "_count", 1, trackingSample.isSuccess(), true,false);
        Counter sumCounter = prepareCounter(storeName + "_sum", trackingSample.getValue(), trackingSample.isSuccess(), true,false);
        Map<String, Object> value = new HashMap<>();
        value.put("count", countCounter);
        value.put("sum", sumCounter);
        value.put("success", trackingSample.isSuccess());
        value.put("labels", trackingSample.getLabels());
        this.metricsStorageClient.addSample(storeName, new Sample(value));
    }

    public void trackSet(TrackingSchema trackingSample) throws Exception {
        String storeName = prepareStore(trackingSample);
        // Resetting before incrementing makes the counter equal the tracked value and discards any
        // earlier total.
        Counter counter = prepareCounter(storeName, trackingSample.getValue(), trackingSample.isSuccess(), true, true);
        Map<String, Object> value = new HashMap<>();
        value.put("count", counter);
        value.put("success", trackingSample.isSuccess());
        value.put("labels", trackingSample.getLabels());
        this.metricsStorageClient.addSample(storeName, new Sample(value));
    }


    public void trackUnset(TrackingSchema trackingSample) {
        String storeName = prepareStore(trackingSample);
        // Removing both outcome counters makes a later track call start again from a new counter.
        this.metricsStorageClient.resetStore(storeName);
        successCounters.remove(storeName);
        failureCounters.remove(storeName);
        // The average counters kept under the suffixed keys go too.
        List<String> averageKeys = List.of(storeName + "_count", storeName + "_sum");
        successCounters.keySet().removeAll(averageKeys);
        failureCounters.keySet().removeAll(averageKeys);
        this.stores.remove(storeName);
    }

    /**
     * Every track method calls this first, so the store exists in the client before any sample is
     * added.
     */
    private String prepareStore(TrackingSchema trackingSample) {
        String storeName = getStoreName(trackingSample);
        stores.add(storeName);
        if (!metricsStorageClient.hasStore(storeName)) {
            StoreConfig config = new FeatureAdoptionStoreConfig(storeName);
            metricsStorageClient.addConfig(config);
        }
        return storeName;
    }

    private Counter prepareCounter(String name, double value, boolean success, boolean increment, boolean reset) throws Exception {
        // Success and failure totals for the same name are kept apart, and a missing entry starts
        // a new Counter.
        Counter counter = (success ? successCounters.get(name) : failureCounters.get(name));
        if (counter == null) {
            counter = new Counter();
        }

        if (reset) {
            counter.reset();
        }

        // The returned counter is what gets stored, so this holds whether increment returns the
        // same object or a new one.
        counter = increment ? counter.increment(value) : counter.decrement(value);

        if (success) {
            successCounters.put(name, counter);
        } else {
            failureCounters.put(name, counter);
        }
        return counter;
    }

    /**
     * Appends each label as ":key_value" in map iteration order, so different label values get
     * separate stores. For example, Login, web, click and {os=ios} give "Login:web:click:os_ios".
     * Null labels add nothing.
     */
    public String getStoreName(TrackingSchema trackingSample) {
        StringBuilder storeName = new StringBuilder();
        storeName.append(trackingSample.getFeatureName()).append(":").append(trackingSample.getDomain()).append(":").append(trackingSample.getAction());
        if (trackingSample.getLabels() != null){
            for (Map.Entry<String, String> entry : trackingSample.getLabels().entrySet()) {
                storeName.append(":").append(entry.getKey()).append("_").append(entry.getValue());
            }
        }
        return storeName.toString();
    }
}
