/*
 * Keeps lists of samples per store name in a HashMap. addSample appends a sample after first
 * dropping stored samples whose success flag matches the new one's, so a new success or failure
 * sample replaces earlier ones with the same outcome.
 */
package org.jalrenor.metrics.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsStore {
    
    private final static String SUCCESS="success";
    Map<String, List<Sample<?>>> store = new HashMap<>();

    /**
     * A missing name yields a new empty list that is not put into the map.
     */
    public List<Sample<?>> getDataByStoreName(String storeName) {
        if(store.containsKey(storeName)){
            return store.get(storeName);
        }
        return new ArrayList<>();
    }

    public Map<String, List<Sample<?>>> addSample(String storeName,Sample<?> data) {
        List<Sample<?>> existingData = getDataByStoreName(storeName);
        // Filtering runs only when the store already holds samples; a new success value that is
        // anything but Boolean.TRUE counts as a failure, so it removes earlier samples holding
        // Boolean.FALSE.
        if(!existingData.isEmpty()){
            Map<String, ?> sampleValues = data.getSampleValues();
            if(sampleValues.containsKey(SUCCESS)) {
                boolean isSuccess = data.getSampleValue(SUCCESS).equals(Boolean.TRUE);
                //drop existing samples with the same success value as the new one; samples without one stay
                List<Sample<?>> filteredData = existingData.stream().filter(sample->
                        !Boolean.valueOf(isSuccess).equals(sample.getSampleValue(SUCCESS))).toList();
                // The stream's toList result is unmodifiable, so it is copied before the add
                // below.
                existingData= new ArrayList<>(filteredData);
            }
        }

        existingData.add(data);
        store.put(storeName,existingData);
        return store;
    }

    public void reset(String storeName){
        // Only an existing store is cleared; an unknown name stays absent.
        store.computeIfPresent(storeName,(s, list) -> new ArrayList<>());
    }

    public Map<String, List<Sample<?>>> overrideSamples(String storeName, List<Sample<?>> sample){
        store.put(storeName,sample);
        return store;
    }
}
