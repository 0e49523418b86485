/*
 * Keeps named sample stores, each with its own config, and rolls a full primary store into an
 * aggregated secondary store. Configs are registered first through addConfig or addConfigs.
 * addSample then passes samples to the primary store in one MetricsStore. Once that store holds as
 * many samples as the config's aggregation threshold, it aggregates them, merges them with any
 * earlier secondary data and clears the primary. getComputedSnapshot runs the same merge on demand
 * without writing to either store.
 */
package org.jalrenor.metrics.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.metrics.model.MetricsStore;
import org.jalrenor.metrics.model.Sample;
import org.jalrenor.metrics.model.StoreConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsStorageClient {
    private static final Logger log = LoggerFactory.getLogger(MetricsStorageClient.class);

    private MetricsStore store;
    /**
     * Keyed by store name; when a name is registered twice, the first config is kept and the
     * duplicate is only logged.
     */
    private Map<String, StoreConfig> storeConfigs;

    public MetricsStorageClient (){
        this.store = new MetricsStore();
        this.storeConfigs = new HashMap<>();
    }

    public boolean hasStore(String storeName) {
        return this.storeConfigs.keySet().contains(storeName);
    }

    public int getStoreConfigCount(){
        return storeConfigs.size();
    }

    private StoreConfig getStoreConfig (String storeName){
        if (hasStore(storeName)) return storeConfigs.get(storeName);
        return null;
    }

    public MetricsStorageClient addConfigs (List<StoreConfig> storeConfigs) {
        for (StoreConfig storeConfig : storeConfigs) {
            String storeName = storeConfig.getStoreName();
            if (this.storeConfigs.containsKey(storeName)) {
                log.error("[Metrics Framework] Store: {} already configured.", storeName);
                continue;
            }
            this.storeConfigs.put(storeName, storeConfig);
        }
        return this;
    }

    public MetricsStorageClient addConfig(StoreConfig storeConfig){
        if (this.storeConfigs.keySet().contains(storeConfig.getStoreName())){
            log.error("[Metrics Framework] Store: {} already configured.", storeConfig.getStoreName());
        } else {
            this.storeConfigs.put(storeConfig.getStoreName(), storeConfig);
        }
        return this;
    }

    /**
     * The secondary store sits in the same MetricsStore under the store name plus this suffix,
     * e.g. cpu becomes cpu_$sec.
     */
    public String getSecondaryStoreName(String storeName){
        return storeName + "_$sec";
    }

    public void addSample(String storeName, Sample<?> data) {
        List<Sample<?>> storeData;
        StoreConfig storeConfig;

        storeData = store.getDataByStoreName(storeName);
        storeConfig = this.getStoreConfig(storeName);

        // With a threshold of 3, the fourth sample finds 3 in the primary store, so those 3 are
        // folded into the secondary store and the primary is reset before the new sample is added.
        // A threshold of 0 never matches. This check reads storeConfig, so a store that already
        // holds samples needs a registered config.
        if (storeData.size() > 0 && storeData.size() == storeConfig.getAggregationThreshold()) {
            List<Sample<?>> finalData = this.getFinalData(this.getSecondaryStoreName(storeName), storeConfig, storeData);
            this.moveToSecondaryStore(storeName, this.getSecondaryStoreName(storeName), finalData);
        }

        this.store.addSample(storeName, data);
    }

    /**
     * The secondary store is overwritten, not appended to, because finalData already has the
     * earlier secondary samples merged in.
     */
    private void moveToSecondaryStore(String primaryStoreName, String secondaryStoreName, List<Sample<?>> finalData) {
        this.store.overrideSamples(secondaryStoreName, finalData);
        this.store.reset(primaryStoreName);
    }

    private List<Sample<?>> getFinalData(String secondaryStoreName, StoreConfig storeConfig, List<Sample<?>> data) {
        List<Sample<?>> aggregatedData = storeConfig.aggregate(data);
        List<Sample<?>> secondaryStoreData = this.store.getDataByStoreName(secondaryStoreName);
        if (secondaryStoreData.size() > 0) {
            try {
                // Rollover merges the existing secondary data with the new aggregate. If a config
                // throws UnsupportedOperationException, the fallback aggregates both lists
                // together instead.
                aggregatedData = storeConfig.rollover(secondaryStoreData, aggregatedData);
            } catch (UnsupportedOperationException e) {
                List<Sample<?>> result = Stream.of(aggregatedData, secondaryStoreData)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                aggregatedData = storeConfig.aggregate(result);
            }
        }
        return aggregatedData;
    }

    public List<Sample<?>> getStoreData (String storeName){
        return this.store.getDataByStoreName(storeName);
    }

    /**
     * Returns only the raw primary samples gathered since the last rollover.
     */
    public List<Sample<?>> getSnapshot(String storeName){
        return this.getStoreData(storeName);
    }

    // Aggregate primary and secondary store on demand
    public List<Sample<?>> getComputedSnapshot(String storeName) throws Exception {
        if (!this.hasStore(storeName))
            throw new Exception("[Metrics Framework] No config found for store name: "+ storeName +", use getSnapshot() instead.");

        List<Sample<?>> primaryStoreData = this.getStoreData(storeName);
        List<Sample<?>> result;
        // getFinalData writes nothing to the store, so the snapshot leaves both stores unchanged.
        // With an empty primary store, the secondary data is returned as it is.
        if (primaryStoreData.size() > 0) {
            result = this.getFinalData(this.getSecondaryStoreName(storeName), this.getStoreConfig(storeName), primaryStoreData);
        } else {
            result = this.getStoreData(this.getSecondaryStoreName(storeName));
        }

        return result;
    }

    /**
     * Clears only the named store; its secondary store must be reset separately through its
     * suffixed name.
     */
    public void resetStore(String storeName) {
        store.reset(storeName);
    }
}
