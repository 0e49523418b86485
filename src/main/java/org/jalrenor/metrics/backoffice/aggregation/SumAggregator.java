/*
 * Adds up metric values within each group of the default aggregation, labelled with the SUM type.
 */
package org.jalrenor.metrics.backoffice.aggregation;

import java.util.List;

import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;

public class SumAggregator implements Aggregator {
    private static final AggregatorFunction type = AggregatorFunction.SUM;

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
        // An empty list sums to 0; for example, values 1.5 and 2.5 give 4.0.
        return raw.stream().mapToDouble(Metric::getValue).sum();
    }
}
