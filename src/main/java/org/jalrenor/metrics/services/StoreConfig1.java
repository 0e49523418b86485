/*
 * A store configuration with an aggregation threshold of 10 whose aggregate method collapses a
 * list of samples into one sample that holds their integer average under the key Average.
 */
package org.jalrenor.metrics.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Sample;
import org.jalrenor.metrics.model.StoreConfig;

public class StoreConfig1 implements StoreConfig {

    @Override
    public String getStoreName() {
        return "StoreConfig1";
    }

    @Override
    public int getAggregationThreshold() {
        return 10;
    }

    public List<Sample<?>> aggregate(List<Sample<?>> samples) {
        Long sum = 0L;
        List<Sample<?>> result = new ArrayList<Sample<?>>();

        // Summation of all sample values
        for (Sample<?> sample : samples) {
            sum += sample.getSampleValues().entrySet().stream().mapToLong(d -> (Long)d.getValue()).sum();
        }
        Map<String, Long> resultMap = new HashMap<>();
        // The sum is divided by the sample count, not the entry count: a sample with entries 3 and
        // 5 plus one with 8 give 16 / 2 = 8, and an empty list throws ArithmeticException.
        resultMap.put("Average", sum / samples.size());

        result.add(new Sample(resultMap));

        return result;
    }
}
