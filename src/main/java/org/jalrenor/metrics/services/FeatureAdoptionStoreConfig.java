/*
 * Reduces a store's snapshot to its most recent successful sample and its most recent failed
 * sample.
 */
package org.jalrenor.metrics.services;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.jalrenor.metrics.model.Sample;
import org.jalrenor.metrics.model.StoreConfig;

@Data
@AllArgsConstructor
public class FeatureAdoptionStoreConfig implements StoreConfig{
    String storeName;

    @Override
    public int getAggregationThreshold() {
        return DEFAULT_THRESHOLD;
    }

    @Override
    public List<Sample<?>> aggregate(List<Sample<?>> snapshot) {
        List<Sample<?>> result = new ArrayList<>();
        int lastSuccessIdx = -1;
        int lastFailureIdx = -1;
        // Any sample whose success value is not true counts as a failure.
        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).getSampleValue("success").equals(true)) {
                lastSuccessIdx = i;
            } else {
                lastFailureIdx = i;
            }
        }
        // Success comes first. For example, [S, F, S, F, F] keeps indices 2 and 4, and an empty
        // snapshot gives an empty list.
        if (lastSuccessIdx > -1) {
            result.add(snapshot.get(lastSuccessIdx));
        }
        if (lastFailureIdx > -1) {
            result.add(snapshot.get(lastFailureIdx));
        }
        return result;
    }
}
