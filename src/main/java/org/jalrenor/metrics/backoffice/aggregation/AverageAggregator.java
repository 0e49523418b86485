/*
 * Averages metric values within each group of the default aggregation, labelled with the AVG type.
 */
package org.jalrenor.metrics.backoffice.aggregation;

import java.util.List;

import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;

public class AverageAggregator implements Aggregator {
    private static final AggregatorFunction type = AggregatorFunction.AVG;

    @Override
    public List<Metric> aggregate(MetricsConfig config, List<Metric> raw) {
        return defaultAggregation(config, raw);
    }

    @Override
    public String getType() {
        return type.value();
    }

    @Override
    public double getAggregatedValue(List<Metric> raw) {
        // An empty list yields 0 rather than NaN from dividing 0 by 0.
        if (raw.isEmpty()) {
            return 0;
        }
        // For example, values 2, 4 and 9 give 15 / 3 = 5.
        return raw.stream().mapToDouble(Metric::getValue).sum() / raw.size();
    }
}
