/*
 * Takes the largest metric value within each group of the default aggregation, labelled with the
 * MAX type.
 */
package org.jalrenor.metrics.backoffice.aggregation;

import java.util.List;
import java.util.OptionalDouble;

import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;

public class MaxAggregator implements Aggregator {
    private static final AggregatorFunction type = AggregatorFunction.MAX;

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
        OptionalDouble max = raw.stream().mapToDouble(Metric::getValue).max();
        // An empty list has no maximum and yields 0 instead; for example, values -3 and -1 give
        // -1.
        return max.isPresent() ? max.getAsDouble() : 0;
    }
}
