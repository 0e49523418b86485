/*
 * Defines how raw metrics become aggregated ones, with a shared default. The default groups
 * metrics and reduces each group to one number through getAggregatedValue. It labels each result
 * with the function type and the group size. Implementations supply the reduction and the type
 * name.
 */
package org.jalrenor.metrics.backoffice.aggregation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;
import org.jalrenor.metrics.backoffice.utils.MetricsConstants;

public interface Aggregator {
    List<Metric> aggregate(MetricsConfig config, List<Metric> raw);

    String getType();

    double getAggregatedValue(List<Metric> raw);

    /**
     * The key is the group-by label values in sorted field order, with missing labels becoming NA.
     * For example, fields [region, app] on labels {app=a} give [a, NA]. With no fields, metrics
     * group by name alone.
     */
    default Function<Metric, List<String>> getGroupingKey(List<String> groupByFields) {
        if (groupByFields != null && !groupByFields.isEmpty()) {
            return (metric) -> groupByFields
                .stream().sorted()
                .map((groupBy) -> metric.getLabels()
                    .getOrDefault(groupBy, MetricsConstants.NA))
                .toList();
        }
        return (metric) -> List.of(metric.getMetricName());
    }

    default List<Metric> defaultAggregation(MetricsConfig config, List<Metric> raw) {
        List<String> groupByFields = config.getGroupByFields();
        Map<List<String>, List<Metric>> groupedListMap = raw.stream()
            .collect(Collectors.groupingBy(getGroupingKey(groupByFields), Collectors.toList()));
        List<Metric> aggregatedList = new ArrayList<>();
        for (Map.Entry<List<String>, List<Metric>> entry : groupedListMap.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                double value = getAggregatedValue(entry.getValue());
                // Labels are copied from the group's first metric; grouping used these same label
                // values, so every member shares them.
                Metric sample = entry.getValue().get(0);

                Map<String, String> labels = new HashMap<>();
                if (groupByFields != null && !groupByFields.isEmpty()) {
                    groupByFields.forEach((label) -> labels.put(label, sample.getLabels().getOrDefault(label, MetricsConstants.NA)));
                    labels.put(MetricsConstants.GROUP_BY_LABEL_KEY, groupByFields.toString());
                }
                labels.put(MetricsConstants.AGGREGATION_FUNC_LABEL_KEY, getType());
                // Records how many raw lines fed this value; for example, a group of 3 metrics
                // gives "3".
                labels.put(MetricsConstants.AGGREGATED_LINES_COUNT_LABEL_KEY, String.valueOf(entry.getValue().size()));

                Metric metric = Metric.builder()
                    .metricName(sample.getMetricName())
                    .value(value)
                    .labels(labels)
                    .build();
                aggregatedList.add(metric);
            }
        }
        return aggregatedList;
    }
}
