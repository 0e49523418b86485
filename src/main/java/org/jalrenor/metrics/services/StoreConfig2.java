package org.jalrenor.metrics.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Sample;
import org.jalrenor.metrics.model.StoreConfig;

public class StoreConfig2 implements StoreConfig {

    @Override
    public String getStoreName() {
        return "StoreConfig2";
    }

    @Override
    public int getAggregationThreshold() {
        return 6;
    }

    /**
     * Compute average over the samples
     * @param samples List of Samples
     * @return computed aggregate samples of List of Samples
     */
    public List<Sample<?>> aggregate(List<Sample<?>> samples) {
        Long sum = 0L;
        List<Sample<?>> result = new ArrayList<>();
        for( Sample<?> sample : samples) {
            // Every value in each sample's map must be a Long, or the cast fails. All values of
            // all samples are added into one total.
            sum += sample.getSampleValues().entrySet().stream().mapToLong(sampleEntry-> (Long)sampleEntry.getValue()).sum();
        }
        Map<String, Long> resultMap = new HashMap<>();
        // The total is divided by the sample count, not the value count, with truncation:
        // {a=4,b=2} and {a=6} give 12/2 = 6. An empty list throws ArithmeticException.
        resultMap.put("Average", sum/samples.size());
        result.add(new Sample(resultMap));
        return result;
    }

    /**
     * Compute the average of the previous and the current snapshot
     * @param prevComputedSnapshot previously computed snapshot
     * @param currentComputedSnapshot currently computed snapshot
     * @return single sample holding the combined average
     */
    public List<Sample<?>> rollover(List<Sample<?>> prevComputedSnapshot, List<Sample<?>> currentComputedSnapshot) {
        List<Sample<?>> result = new ArrayList<>();
        Map<String, Long> resultMap = new HashMap<>();
        // Only the first sample of each snapshot is read, so an empty snapshot throws. Sums 7 and
        // 4 give 11/2 = 5.
        Long prev =  prevComputedSnapshot.get(0).getSampleValues().entrySet().stream().mapToLong(sampleEntry-> (Long)sampleEntry.getValue()).sum();
        Long curr = currentComputedSnapshot.get(0).getSampleValues().entrySet().stream().mapToLong(sampleEntry-> (Long)sampleEntry.getValue()).sum();
        resultMap.put("Average", (prev+curr)/2);
        result.add(new Sample(resultMap));
        return result;
    }
}
