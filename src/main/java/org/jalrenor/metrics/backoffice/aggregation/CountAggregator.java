/*
 * Counts the metrics in each group of the default aggregation, ignoring their values, labelled
 * with the COUNT type.
 */
package org.jalrenor.metrics.backoffice.aggregation;

import java.util.List;

import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;

public class CountAggregator implements Aggregator {
    private static final AggregatorFunction type = AggregatorFunction.COUNT;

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
        // The value equals the group size, so it matches the aggregated-lines-count label; for
        // example, 4 metrics give 4.0.
        return raw.size();
    }
}
