/*
 * Builds a Snapshot from a timestamp, a metric list and the DEDUPED report type, then checks that
 * the getters return those same values and that toString describes them.
 */
package org.jalrenor.metrics.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class SnapshotTest {

    @Test
    public void testSnapshot() {

        Instant now = Instant.now();
        List<Metric> metricList = new ArrayList<>();
        Snapshot snapshot = Snapshot.builder().updated(now).metrics(metricList).reportType(MetricProvider.ReportType.DEDUPED).build();
        Assertions.assertEquals(now, snapshot.getUpdated());
        Assertions.assertEquals(metricList, snapshot.getMetrics());
        Assertions.assertEquals(MetricProvider.ReportType.DEDUPED, snapshot.getReportType());

        Assertions.assertNotNull(snapshot.toString());
        // toString must include the field names updated and metrics and the report type name
        // DEDUPED.
        Assertions.assertTrue(snapshot.toString().contains("updated")
                && snapshot.toString().contains("metrics")
                && snapshot.toString().contains("DEDUPED"));

    }
}
