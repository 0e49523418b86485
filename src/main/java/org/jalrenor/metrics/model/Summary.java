/*
 * Wraps a Prometheus client Summary bound to one fixed set of label values and turns its collected
 * samples into this package's Metric tree. The constructor splits the label map into parallel name
 * and value lists; observe and time record into that one labeled child; getMetric reads the first
 * collected family back as a SUMMARY parent with one CHILD metric per sample.
 */
package org.jalrenor.metrics.model;

import io.prometheus.client.Collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Summary {
  private io.prometheus.client.Summary internalSummary;
  private Collection<String> labelValues;

  public Summary(String name, Map<String, String> labels, Map<Double, Double> quantiles, String description,
      long ageSeconds) {
    List<String> keys = new ArrayList<>();
    List<String> values = new ArrayList<>();
    // Keys and values are filled in the same iteration so their positions line up.
    labels.forEach((k, v) -> {
      keys.add(k);
      values.add(v);
    });

    io.prometheus.client.Summary.Builder builder = io.prometheus.client.Summary.build()
        .name(name)
        .labelNames(keys.toArray(new String[0]))
        .help(description)
        .maxAgeSeconds(ageSeconds);

    // Each map entry becomes a quantile with its error tolerance.
    quantiles.forEach(builder::quantile);
    this.internalSummary = builder.create();
    this.labelValues = values;
  }

  public void observe(double value) {
    this.internalSummary.labels(this.labelValues.toArray(new String[0])).observe(value);
  }

  public void time(Runnable timeable) {
    this.internalSummary.labels(this.labelValues.toArray(new String[0])).time(timeable);
  }

  public Metric getMetric(){
    List<Collector.MetricFamilySamples> samples = this.internalSummary.collect();
    // The summary is built as a single family, so only the first entry is read.
    Collector.MetricFamilySamples sample = samples.get(0);

    String name = sample.name;
    String help  = sample.help;

    List<Metric> children = sample.samples.stream()
        .map(s -> Metric.builder()
            .name(s.name)
            .type(Metric.MetricType.CHILD)
            .value(s.value)
            .labels(IntStream.range(0,s.labelNames.size()).boxed()
                .collect(Collectors.toMap(s.labelNames::get, s.labelValues::get)))
            .children(List.of())
            .build()).toList();

    return Metric.builder()
        .name(name)
        .type(Metric.MetricType.SUMMARY)
        .description(help)
        .labels(Map.of())
        .children(children)
        .build();
  }

}
