package org.jalrenor.metrics.model;

import java.util.List;

public interface StoreConfig {
   /**
    * Fallback for stores that don't override getAggregationThreshold.
    */
   public static final int DEFAULT_THRESHOLD = 100;

   /**
    * @return Name of the store
    */
    public String getStoreName();

    /**
     * @return Number of samples required in order to trigger aggregation
     */
    default int getAggregationThreshold(){
        return DEFAULT_THRESHOLD;
    }

    /**
     * Aggregates the given list of samples
     * @param samples - List of Sample<?>
     * @return List of aggregated Sample<?>
     */
    public List<Sample<?>> aggregate(List<Sample<?>> samples);

    /**
     * Computes the final result from the previously computed snapshot and the current one,
     * e.g. the diff between the previous run and the current run
     * @param prevComputedSnapshot - Previously computed snapshot value
     * @param currentComputedSnapshot - Latest computed snapshot value to be rolled over
     * @return List of computed Sample<?>
     */
    default public List<Sample<?>> rollover(List<Sample<?>> prevComputedSnapshot, List<Sample<?>> currentComputedSnapshot){
        // Stores that never roll over may keep this default; calling it without an override
        // throws.
        throw new UnsupportedOperationException();
    }

}
