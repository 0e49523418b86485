/*
 * Takes the smallest metric value within each group of the default aggregation, labelled with the
 * MIN type.
 */
package org.jalrenor.metrics.backoffice.aggregation;

import java.util.List;
import java.util.OptionalDouble;

import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;

public class MinAggregator implements Aggregator {
    private static final AggregatorFunction type = AggregatorFunction.MIN;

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
        OptionalDouble min = raw.stream().mapToDouble(Metric::getValue).min();
        // An empty list has no minimum and yields 0 instead; for example, values 5 and 2 give 2.
        return min.isPresent() ? min.getAsDouble() : 0;
    }
}
