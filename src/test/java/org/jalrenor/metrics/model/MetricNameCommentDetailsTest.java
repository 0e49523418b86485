/*
 * Builds a MetricNameCommentDetails with a comment and a nameType through its builder and checks
 * that both getters return the values that were set.
 */
package org.jalrenor.metrics.model;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class MetricNameCommentDetailsTest {
    @Test
    public void testMetricNameDetails() {
        MetricNameCommentDetails metricNameCommentDetails = MetricNameCommentDetails.builder().comment("comment").nameType("name").build();

        Assertions.assertEquals("name", metricNameCommentDetails.getNameType());
        Assertions.assertEquals("comment", metricNameCommentDetails.getComment());
    }
}
