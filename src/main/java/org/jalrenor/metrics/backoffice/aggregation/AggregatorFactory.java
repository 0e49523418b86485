/*
 * Maps the configured aggregation function name, through AggregatorFunction.toEnum, to a new
 * Aggregator of the matching kind.
 */
package org.jalrenor.metrics.backoffice.aggregation;

import org.jalrenor.metrics.backoffice.model.MetricsConfig;

public class AggregatorFactory {
    public static Aggregator getAggregationFunction(MetricsConfig config) {
        String aggregationFunction = config.getAggregationFunction();
        AggregatorFunction function = AggregatorFunction.toEnum(aggregationFunction);
        Aggregator aggregator = null;

        if (AggregatorFunction.SUM == function) {
            aggregator = new SumAggregator();
        } else if (AggregatorFunction.COUNT == function) {
            aggregator = new CountAggregator();
        } else if (AggregatorFunction.MIN == function) {
            aggregator = new MinAggregator();
        } else if (AggregatorFunction.MAX == function) {
            aggregator = new MaxAggregator();
        } else if (AggregatorFunction.AVG == function) {
            aggregator = new AverageAggregator();
        }

        // Stays null when the resolved function is none of SUM, COUNT, MIN, MAX or AVG, so callers
        // must check before use.
        return aggregator;
    }
}
