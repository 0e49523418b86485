/*
 * Builds one Metric through its builder with a name, a description, the BYTES type, an empty label
 * map and the value 10.0, then checks that every getter returns what was given, including a label
 * count of zero.
 */
package org.jalrenor.metrics.model;

import java.util.HashMap;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class MetricTest {

    @Test
    public void testMetricBuilder() {

        Metric metric = Metric.builder().name("metric1")
                .description("sample test metric")
                .type(Metric.MetricType.BYTES)
                .labels(new HashMap<>())
                .value(10.0).build();

        Assertions.assertEquals("metric1", metric.getName());
        Assertions.assertEquals("sample test metric", metric.getDescription());
        Assertions.assertEquals(0, metric.getLabels().size());
        Assertions.assertEquals(10.0, metric.getValue());
        Assertions.assertEquals(Metric.MetricType.BYTES, metric.getType());

    }
}
