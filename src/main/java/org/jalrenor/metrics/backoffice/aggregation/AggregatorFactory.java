package org.jalrenor.metrics.backoffice.aggregation;

import org.jalrenor.metrics.backoffice.model.MetricsConfig;

public class AggregatorFactory {
    /**
     * Returns null when the configured function is none of SUM, COUNT, MIN, MAX or AVG, so callers
     * must check before aggregating.
     */
    public static Aggregator getAggregationFunction(MetricsConfig config) {
        String aggregationFunction = config.getAggregationFunction();
        AggregatorFunction function = AggregatorFunction.toEnum(aggregationFunction);
        Aggregator aggregate = null;

        if (AggregatorFunction.SUM == function) {
            aggregate = new SumAggregator();
        } else if (AggregatorFunction.COUNT == function) {
            aggregate = new CountAggregator();
        } else if (AggregatorFunction.MIN == function) {
            aggregate = new MinAggregator();
        } else if (AggregatorFunction.MAX == function) {
            aggregate = new MaxAggregator();
        } else if (AggregatorFunction.AVG == function) {
            aggregate = new AverageAggregator();
        }

        return aggregate;
    }
}
