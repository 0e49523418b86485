/*
 * Tests MetricsStorageClient, which keeps named sample stores registered through StoreConfig
 * objects. Samples go into a primary store; once it holds its config's aggregation threshold of
 * samples, the next add folds them into one aggregated sample in a secondary store, whose name
 * getSecondaryStoreName derives, and the primary keeps the new sample. A later fold combines with
 * what the secondary already holds. getComputedSnapshot needs a registered config and throws
 * otherwise.
 */
package org.jalrenor.metrics.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Sample;
import org.jalrenor.metrics.model.StoreConfig;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class MetricsStorageClientTest {

    /**
     * These instances only supply store names and thresholds; each test registers fresh configs on
     * a new client.
     */
    private StoreConfig storeConfig1 = new StoreConfig1();
    private StoreConfig storeConfig2 = new StoreConfig2();


    @Test
    public void testAddConfig() {
        MetricsStorageClient msClient = new MetricsStorageClient();
        msClient.addConfig(new StoreConfig1());
        Assertions.assertTrue(msClient.hasStore(storeConfig1.getStoreName()));
        Assertions.assertEquals(1, msClient.getStoreConfigCount());
        // Configs are counted by store name, so a second StoreConfig1 instance leaves the count at
        // 1.
        msClient.addConfig(new StoreConfig1());
        Assertions.assertTrue(msClient.hasStore(storeConfig1.getStoreName()));
        Assertions.assertEquals(1, msClient.getStoreConfigCount());
        msClient.addConfig(new StoreConfig2());
        Assertions.assertTrue(msClient.hasStore(storeConfig1.getStoreName()));
        Assertions.assertTrue(msClient.hasStore(storeConfig2.getStoreName()));
        Assertions.assertEquals(2, msClient.getStoreConfigCount());
    }

    @Test
    public void testAddConfigs() {
        List<StoreConfig> stores = new ArrayList<>();
        stores.add(new StoreConfig1());
        stores.add(new StoreConfig2());
        MetricsStorageClient msClient = new MetricsStorageClient();
        // addConfigs registers both configs in the list, with the same result as two addConfig
        // calls.
        msClient.addConfigs(stores);
        Assertions.assertTrue(msClient.hasStore(storeConfig1.getStoreName()));
        Assertions.assertTrue(msClient.hasStore(storeConfig2.getStoreName()));
        Assertions.assertEquals(2, msClient.getStoreConfigCount());
    }

    @Test
    public void testAddSample() {
        MetricsStorageClient msClient = new MetricsStorageClient();
        msClient.addConfig(new StoreConfig1());

        Map<String, Long> item = new HashMap<>();
        item.put("metric_1", 100L);
        msClient.addSample(storeConfig1.getStoreName(), new Sample(item));
        List<Sample<?>> storeData = msClient.getStoreData(storeConfig1.getStoreName());
        Assertions.assertEquals(1, storeData.size());

        // The same map is reused with a new value, and the store still ends up with two samples.
        item.put("metric_1", 250L);
        msClient.addSample(storeConfig1.getStoreName(), new Sample(item));
        // getSnapshot reports the same two samples here that getStoreData does.
        storeData = msClient.getSnapshot(storeConfig1.getStoreName());
        Assertions.assertEquals(2, storeData.size());
        // Samples without a success key stay beside a new sample that has one.
        msClient.addSample(storeConfig1.getStoreName(), new Sample<>("success", true));
        Assertions.assertEquals(3, msClient.getStoreData(storeConfig1.getStoreName()).size());
    }

    @Test
    public void testThresholdBehaviorWithoutRolloverFn() {
        MetricsStorageClient msClient = new MetricsStorageClient();
        msClient.addConfig(new StoreConfig1());

        long threshold = storeConfig1.getAggregationThreshold();
        // The secondary name is asked of the client, so a change to its format needs no change
        // here.
        String secondaryStoreName = msClient.getSecondaryStoreName(storeConfig1.getStoreName());
        Map<String, Long> item = new HashMap<>();
        item.put("metric_1", 5L);
        for (int i = 0; i < threshold; i++) {
            msClient.addSample(storeConfig1.getStoreName(), new Sample(item));
            // Through the first ten adds, which is StoreConfig1's threshold, nothing has been
            // aggregated yet.
            Assertions.assertEquals(0,  msClient.getStoreData(secondaryStoreName).size());
        }
        Assertions.assertEquals(threshold,  msClient.getStoreData(storeConfig1.getStoreName()).size());
        // The eleventh add goes past the threshold and produces exactly one aggregated sample in
        // the secondary store.
        msClient.addSample(storeConfig1.getStoreName(), new Sample(item));

        Assertions.assertEquals(1,  msClient.getStoreData(secondaryStoreName).size());
    }

    @Test
    public void testThresholdBehaviorWithRolloverFn() {
        MetricsStorageClient msClient = new MetricsStorageClient();
        msClient.addConfig(new StoreConfig1());

        long threshold = storeConfig1.getAggregationThreshold();
        String secondaryStoreName = msClient.getSecondaryStoreName(storeConfig1.getStoreName());
        Map<String, Long> item = new HashMap<>();
        item.put("metric_1", 5L);

        for (int i = 0; i < threshold; i++) {
            msClient.addSample(storeConfig1.getStoreName(), new Sample(item));
            Assertions.assertEquals(0,  msClient.getStoreData(secondaryStoreName).size());
        }
        Assertions.assertEquals(threshold,  msClient.getStoreData(storeConfig1.getStoreName()).size());
        // As in the previous test, the add after the threshold yields one secondary sample.
        msClient.addSample(storeConfig1.getStoreName(), new Sample(item));

        Assertions.assertEquals(1,  msClient.getStoreData(secondaryStoreName).size());
    }


    @Test
    public void testGetComputedSnapshotWithRolloverFn() {
        MetricsStorageClient msClient = new MetricsStorageClient();
        msClient.addConfig(new StoreConfig2());

        // StoreConfig2's own threshold is read here rather than assumed.
        long threshold = storeConfig2.getAggregationThreshold();
        String secondaryStoreName = msClient.getSecondaryStoreName(storeConfig2.getStoreName());
        Map<String, Long> item = new HashMap<>();
        item.put("metric_1", 3L);
        for (int i = 0; i < threshold; i++) {
            msClient.addSample(storeConfig2.getStoreName(), new Sample(item));
            Assertions.assertEquals(0,  msClient.getStoreData(secondaryStoreName).size());
        }
        Assertions.assertEquals(threshold,  msClient.getStoreData(storeConfig2.getStoreName()).size());
        msClient.addSample(storeConfig2.getStoreName(), new Sample(item));

        Assertions.assertEquals(1,  msClient.getStoreData(secondaryStoreName).size());
        // After the fold the primary keeps only the sample that triggered it.
        Assertions.assertEquals(1,  msClient.getStoreData(storeConfig2.getStoreName()).size());
        // An exception thrown by getComputedSnapshot fails the test too.
        try {
            // With a registered config the computed snapshot comes back as a single sample.
            List<Sample<?>> computedSnapshot = msClient.getComputedSnapshot(storeConfig2.getStoreName());
            Assertions.assertEquals(1,  computedSnapshot.size());
        }catch (Exception e) {
            Assertions.fail(e);
        }
    }

    @Test
    public void testGetComputedSnapshotForNonExistantStore() {
        MetricsStorageClient msClient = new MetricsStorageClient();
        try {
            // A store with no registered config is expected to throw with this exact message.
            msClient.getComputedSnapshot("xyz");
            // Assertions.fail throws an AssertionFailedError, which is an Error and not an
            // Exception, so the catch below does not absorb it and a missing throw still fails the
            // test.
            Assertions.fail();
        }catch (Exception e) {

            Assertions.assertEquals(
                    "[Metrics Framework] No config found for store name: xyz, use getSnapshot() instead.",
                    e.getMessage()
            );
        }
    }

    @Test
    public void testDefaultThreshold() {
        // StoreConfig3 is expected to report 100 as its threshold.
        Assertions.assertEquals(100, new StoreConfig3().getAggregationThreshold());
    }

    @Test
    public void testSecondOverflowAggregatesWithSecondaryWithoutRolloverFn() {
        MetricsStorageClient msClient = new MetricsStorageClient();
        msClient.addConfig(new StoreConfig1());
        String storeName = storeConfig1.getStoreName();
        // Ten samples of 4 fold into an average of 4; the next ten of 10 fold on the 21st add.
        for (int i = 0; i < 21; i++) {
            // The 11th add (i = 10, value 10) triggers the first fold and stays in the primary as
            // the first of the second batch; without that, the 21st add would not overflow.
            msClient.addSample(storeName, new Sample<>("metric_1", i < 10 ? 4L : 10L));
        }
        // StoreConfig1 has no rollover, so the new average 10 and the old 4 aggregate again to 7.
        List<Sample<?>> secondary = msClient.getStoreData(msClient.getSecondaryStoreName(storeName));
        Assertions.assertEquals(1, secondary.size());
        // This matches StoreConfig1.aggregate over the samples Average 4 and Average 10: 14 / 2 =
        // 7, with nothing lost to truncation.
        Assertions.assertEquals(7L, (Long) secondary.get(0).getSampleValue("Average"));
    }
}
