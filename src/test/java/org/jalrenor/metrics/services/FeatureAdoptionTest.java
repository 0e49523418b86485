/*
 * Exercises FeatureAdoptionHelper and FeatureAdoptionProvider, which keep state per tracking
 * schema, keyed by feature, domain, action and labels, and turn it into metrics on collect.
 * Increase and decrease move a COUNT_COUNTER, set overwrites a value, average keeps a call count
 * plus a SUM metric, unset drops one schema's state and reset clears everything. The tests also
 * pin down the store name format, how the success flag and custom labels split counters, and how
 * many labels each metric carries.
 */
package org.jalrenor.metrics.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.TrackingSchema;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class FeatureAdoptionTest {
    /**
     * JUnit builds a new test instance for each method, so every test starts with an empty helper
     * and no counts carry over from earlier tests.
     */
    FeatureAdoptionHelper faHelper = new FeatureAdoptionHelper();
    String featureName = "test_feature";
    String domain = "adoption";
    String action = "test_action";

    @Test
    public void testStoreNameFormat() {
        TrackingSchema ts = new TrackingSchema(featureName, domain, action);
        // The store name joins feature, domain and action with colons, here
        // test_feature:adoption:test_action.
        Assertions.assertEquals(featureName + ":" + domain + ":" + action, faHelper.getStoreName(ts));
        // Schemas that differ only in feature name are not equal.
        Assertions.assertNotEquals(ts, new TrackingSchema("other_feature", domain, action));
    }

    @Test
    public void testTrackIncreaseSuccessTrue() throws Exception {
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 1, true);
        faHelper.trackIncrease(ts);
        List<Metric> collect = faHelper.collect();
        Assertions.assertEquals(1, collect.size());
        Assertions.assertEquals(Metric.MetricType.COUNT_COUNTER, collect.get(0).getType());
        Assertions.assertEquals(1L, collect.get(0).getValue());
        // A successful track carries no success label; only failures are labeled, as the next test
        // shows.
        Assertions.assertEquals(null, collect.get(0).getLabels().get("success"));
    }

    @Test
    public void testTrackIncreaseBothSuccess() throws Exception {
        TrackingSchema ts1 = new TrackingSchema(featureName, domain, action, 1, true);
        TrackingSchema ts2 = new TrackingSchema(featureName, domain, action, 1, false);
        faHelper.trackIncrease(ts1);
        faHelper.trackIncrease(ts2);
        List<Metric> collect = faHelper.collect();
        // The same schema with success true and with success false lands in two separate counters,
        // and the successful one comes first in collect order.
        Assertions.assertEquals(2, collect.size());
        Assertions.assertEquals(null, collect.get(0).getLabels().get("success"));
        Assertions.assertEquals("false", collect.get(1).getLabels().get("success"));
    }

    @Test
    public void testTrackDecreaseSuccessTrue() throws Exception {
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 1, true);

        faHelper.trackIncrease(ts);
        faHelper.trackIncrease(ts);
        faHelper.trackIncrease(ts);
        // Three increases and one decrease, each by 1, leave 3 - 1 = 2 in a single counter.
        faHelper.trackDecrease(ts);
        List<Metric> collect = faHelper.collect();

        Assertions.assertEquals(1, collect.size());
        Assertions.assertEquals(2L, collect.get(0).getValue());
    }

    @Test
    public void testTrackAverageSuccessTrue() throws Exception {
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 3, true);

        faHelper.trackAverage(ts);
        faHelper.trackAverage(ts);
        faHelper.trackAverage(ts);
        faHelper.trackAverage(ts);
        List<Metric> collect = faHelper.collect();

        // Averaging yields two metrics, a COUNT_COUNTER of calls and a SUM of values: 4 calls with
        // the value 3 give a count of 4 and a sum of 4 × 3 = 12.0.
        Assertions.assertEquals(2, collect.size());
        Assertions.assertEquals(4L, collect.get(0).getValue());
        Assertions.assertEquals(12.0, collect.get(1).getValue());
        Assertions.assertEquals(Metric.MetricType.COUNT_COUNTER, collect.get(0).getType());
        Assertions.assertEquals(Metric.MetricType.SUM, collect.get(1).getType());
        // After an unset, averages start again from zero.
        faHelper.trackUnset(ts);
        faHelper.trackAverage(ts);
        // The count metric comes first in collect order, so index 0 shows the restarted count of
        // 1.
        Assertions.assertEquals(1L, faHelper.collect().get(0).getValue());
    }

    @Test
    public void testTrackSetSuccessTrue() throws Exception {
        TrackingSchema ts1 = new TrackingSchema(featureName, domain, action, 100, true);
        TrackingSchema ts2 = new TrackingSchema(featureName, domain, action, 200, true);

        faHelper.trackSet(ts1);
        faHelper.trackSet(ts2);
        List<Metric> collect = faHelper.collect();

        Assertions.assertEquals(1, collect.size());
        // Set keeps only the latest value, so 100 is replaced by 200 rather than added to it.
        Assertions.assertEquals(200L, collect.get(0).getValue());
    }

    @Test
    public void testFeatureAdoptionProviderCollect() throws Exception {
        TrackingSchema ts1 = new TrackingSchema(featureName + "1", domain, action, 1, true);
        TrackingSchema ts2 = new TrackingSchema(featureName + "2", domain, action, 1, true);
        TrackingSchema ts3 = new TrackingSchema(featureName + "3", domain, action, 1, true);
        TrackingSchema ts4 = new TrackingSchema(featureName + "4", domain, action, 1, true);

        FeatureAdoptionProvider provider = new FeatureAdoptionProvider("artifactory");
        provider.trackIncrease(ts1);
        provider.trackDecrease(ts2);
        provider.trackAverage(ts3);
        provider.trackSet(ts4);

        List<Metric> collect = provider.collect();
        // Each schema has its own feature name, so the four calls give four stores; the averaged
        // one contributes two metrics, 1 + 1 + 2 + 1 = 5, and the decrease with no prior increase
        // still yields a metric.
        Assertions.assertEquals(5, collect.size());
    }

    @Test
    public void testTrackIncreaseSuccessTrueWithLabels() throws Exception {
        Map<String, String> labels= new HashMap<>();
        labels.put("label1", "value1");
        labels.put("label2", "value2");
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 1, true, labels);
        faHelper.trackIncrease(ts);
        List<Metric> collect = faHelper.collect();
        Assertions.assertEquals(1, collect.size());
        Assertions.assertEquals(Metric.MetricType.COUNT_COUNTER, collect.get(0).getType());
        Assertions.assertEquals(1L, collect.get(0).getValue());
        Assertions.assertEquals(null, collect.get(0).getLabels().get("success"));
        Assertions.assertEquals("value1", collect.get(0).getLabels().get("label1"));
        Assertions.assertEquals("value2", collect.get(0).getLabels().get("label2"));
        // The two custom labels plus two that the helper adds itself make 4; with success true no
        // success label is added.
        Assertions.assertEquals(4L, collect.get(0).getLabels().size());
    }

    @Test
    public void testTrackDecreaseSuccessFalseWithLabels() throws Exception {
        Map<String, String> labels= new HashMap<>();
        labels.put("label1", "value1");
        labels.put("label2", "value2");
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 1, false, labels);
        faHelper.trackIncrease(ts);
        faHelper.trackIncrease(ts);
        faHelper.trackIncrease(ts);
        faHelper.trackDecrease(ts);
        List<Metric> collect = faHelper.collect();

        Assertions.assertEquals(1, collect.size());
        Assertions.assertEquals(2L, collect.get(0).getValue());
        Assertions.assertEquals("value1", collect.get(0).getLabels().get("label1"));
        Assertions.assertEquals("value2", collect.get(0).getLabels().get("label2"));
        // With success false the success label joins the two custom labels and the two added ones,
        // making 5.
        Assertions.assertEquals(5L, collect.get(0).getLabels().size());
    }

    @Test
    public void testTrackAverageSuccessTrueWithLabels() throws Exception {
        Map<String, String> labels= new HashMap<>();
        labels.put("label1", "value1");
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 3, true, labels);
        faHelper.trackAverage(ts);
        faHelper.trackAverage(ts);
        faHelper.trackAverage(ts);
        faHelper.trackAverage(ts);
        List<Metric> collect = faHelper.collect();

        Assertions.assertEquals(2, collect.size());
        Assertions.assertEquals(4L, collect.get(0).getValue());
        Assertions.assertEquals(12.0, collect.get(1).getValue());
        Assertions.assertEquals(Metric.MetricType.COUNT_COUNTER, collect.get(0).getType());
        Assertions.assertEquals(Metric.MetricType.SUM, collect.get(1).getType());
        Assertions.assertEquals("value1", collect.get(0).getLabels().get("label1"));
        // The count metric carries one custom label plus the two added ones, 3 in all.
        Assertions.assertEquals(3L, collect.get(0).getLabels().size());
    }

    @Test
    public void testAdoptionStoreName() {
        // The constructor without a success flag or labels gives the same three-part name.
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 1);
        String actualStoreName = faHelper.getStoreName(ts);
        String expectedStoreName = featureName + ":" + domain + ":" + action;
        Assertions.assertEquals(expectedStoreName, actualStoreName);
    }

    @Test
    public void testAdoptionStoreNameWithLabels() {
        Map<String, String> labels = new HashMap<>();
        labels.put("label1", "value1");
        labels.put("label2", "value2");
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 1, true, labels);
        String actualStoreName = faHelper.getStoreName(ts);
        // Each label is appended after the base name as :key_value; here label1 comes before
        // label2.
        String expectedStoreName = featureName + ":" + domain + ":" + action + ":label1_value1:label2_value2";
        Assertions.assertEquals(actualStoreName, expectedStoreName);
    }

    @Test
    public void testTrackIncreaseWithLabelsTrackingIsolation() throws Exception {
        TrackingSchema ts1 = new TrackingSchema(featureName, domain, action, 1, true, Map.of("label1", "value1"));

        faHelper.trackIncrease(ts1);
        faHelper.trackIncrease(ts1);
        faHelper.trackIncrease(ts1);

        TrackingSchema ts2 = new TrackingSchema(featureName, domain, action, 1, true, Map.of("label2", "value2"));
        faHelper.trackIncrease(ts2);
        List<Metric> collect = faHelper.collect();
        Assertions.assertEquals(2, collect.size());
        // Collect order is not asserted here, so each metric is found by its label key.
        List<Metric> l1LabelMetric = collect.stream().filter(data -> data.getLabels().containsKey("label1")).collect(Collectors.toList());
        List<Metric> l2LabelMetric = collect.stream().filter(data -> data.getLabels().containsKey("label2")).collect(Collectors.toList());
        Assertions.assertEquals(3L, l1LabelMetric.get(0).getValue());
        // Label maps that differ on otherwise equal schemas keep separate counters: three
        // increases in one and one in the other.
        Assertions.assertEquals(1L, l2LabelMetric.get(0).getValue());
    }

    @Test
    public void testTrackUnsetAndReset() throws Exception {
        FeatureAdoptionProvider provider = new FeatureAdoptionProvider("artifactory");
        TrackingSchema ts = new TrackingSchema(featureName, domain, action, 5, true);
        provider.trackSet(ts);
        provider.trackUnset(ts);
        // Unsetting right after a set leaves collect with nothing to report.
        Assertions.assertTrue(provider.collect().isEmpty());
        // The unset dropped the counter too, so a later increase starts again from zero.
        provider.trackIncrease(new TrackingSchema(featureName, domain, action, 1, true));
        Assertions.assertEquals(1L, provider.collect().get(0).getValue());
        provider.reset();
        // reset clears every tracked schema, so the counter created after the unset is gone as
        // well.
        Assertions.assertTrue(provider.collect().isEmpty());
    }
}
