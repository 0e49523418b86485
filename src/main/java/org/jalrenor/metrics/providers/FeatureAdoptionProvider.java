package org.jalrenor.metrics.providers;

import java.util.List;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.TrackingSchema;
import org.jalrenor.metrics.services.FeatureAdoptionHelper;

/**
 * Provides metrics to user provided feature and action.
 * <p>
 * The reported metrics are tagged with the following labels:
 * domain, action, success (only when false), and any labels of the tracking sample
 * <p>
 * Counter:
 * tracked via trackIncrease / trackDecrease, reports the current count per feature
 * <p>
 * Average:
 * tracked via trackAverage, reports both a count of attempts and a sum of the provided values
 * <p>
 * Set:
 * tracked via trackSet, replaces the current count with the provided value;
 * trackUnset removes the stored data for the feature
 */
public class FeatureAdoptionProvider implements MetricProvider {
    /**
     * Prefix plus service name, e.g. "adoption_" with "store" gives "adoption_store".
     */
    private final String providerName;
    /**
     * Not final because reset swaps in a fresh helper. All stores, counters and samples live in
     * the helper.
     */
    private FeatureAdoptionHelper faHelper;

    /**
     * Create a new instance with default feature adoption prefix
     *
     * @param serviceName - product/storage used to upload data to
     */
    public FeatureAdoptionProvider (String serviceName) {
        this("adoption_", serviceName);
    }

    /**
     * Create a new instance with a custom provider name prefix
     *
     * @param serviceNamePrefix - leading part of the provider name
     * @param serviceName       - product/storage used to upload data to
     */
    public FeatureAdoptionProvider (String serviceNamePrefix, String serviceName) {
        this.providerName = serviceNamePrefix + serviceName;
        this.faHelper = new FeatureAdoptionHelper();
    }

    @Override
    public String getName () {
        return providerName;
    }

    @Override
    public String getDescription () {
        return "Feature adoption provider";
    }

    @Override
    public long getRefreshIntervalMillis () {
        return 0;
    }

    @Override
    public List<Metric> collect () {
        // Reports only what was tracked since construction or the last reset.
        return faHelper.collect();
    }

    @Override
    public ReportType getReportType () {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis () {
        return 0;
    }


    /**
     * Request the Feature Adoption Metrics Provider to track a changed made to a Feature
     * This is used in features where metrics are counters that increase.
     * For features where the metrics are net size value and can decrease as well, we have to track them both.
     * In which case we use 2 methods: trackIncrease, trackDecrease respectively
     * @param trackingSample - tracking sample for a single feature's metrics
     * @throws Exception when the counter could not be updated
     */
    public void trackIncrease (TrackingSchema trackingSample) throws Exception {
        // Success and failure samples keep separate running counters for the same feature, so a
        // failed call never changes the success count.
        faHelper.trackIncrease(trackingSample);
    }

    /**
     * Request the Feature Adoption Metrics Provider to track a changed made to a Feature
     * This is used in features where metrics are counters that decrease.
     * For features where the metrics are net size value and can decrease as well, we have to track them both.
     * In which case we use 2 methods: trackIncrease, trackDecrease respectively
     * @param trackingSample - tracking sample for a single feature's metrics
     * @throws Exception when the counter could not be updated
     */
    public void trackDecrease (TrackingSchema trackingSample) throws Exception {
        faHelper.trackDecrease(trackingSample);
    }

    /**
     * Request the Feature Adoption Metrics Provider to track a changed made to a Feature
     * This is used in features where metrics should average over value
     * For example, upload speed in mb\s
     * @param trackingSample - tracking sample for a single feature's metrics
     * @throws Exception when the counter could not be updated
     */
    public void trackAverage (TrackingSchema trackingSample) throws Exception {
        // Each call adds 1 to a count counter and the value to a sum counter. For example, values
        // 4 and 6 give count 2 and sum 10, an average of 5.
        faHelper.trackAverage(trackingSample);
    }

    /**
     * Request the Feature Adoption Metrics Provider to track a changed made to a Feature
     * This is used in features where metrics are set to a given value.
     * @param trackingSample - tracking sample for a single feature's metrics
     * @throws Exception when the counter could not be updated
     */
    public void trackSet (TrackingSchema trackingSample) throws Exception {
        // The counter is cleared before the value is added, so the reported count equals the
        // latest value. Setting 5 and then 3 reports 3.
        faHelper.trackSet(trackingSample);
    }

    /**
     * Request the Feature Adoption Metrics Provider to remove the tracked data of a Feature
     * previously tracked via trackSet.
     * @param trackingSample - tracking sample for a single feature's metrics
     * @throws Exception declared for symmetry with the other tracking methods
     */
    public void trackUnset (TrackingSchema trackingSample) throws Exception {
        // Drops the store from collection and discards its running counters, so a later increase
        // starts again from zero.
        faHelper.trackUnset(trackingSample);
    }

    /**
     * Reset all locally saved counters
     */
    public void reset () {
        // A new helper discards every tracked store, counter and stored sample in one step.
        this.faHelper = new FeatureAdoptionHelper();
    }
}
