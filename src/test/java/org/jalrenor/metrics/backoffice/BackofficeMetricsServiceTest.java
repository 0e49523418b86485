/*
 * Runs BackofficeMetricsService against a temporary usage directory: metrics are logged, a
 * collection timer writes them to raw or aggregated files per type, and the tests read those files
 * back. Other tests cover throttling, the line-length limit, tenant labels, rotation into an
 * archived directory, the aggregators alone and binding configs from JSON. Each service test ends
 * with shutdown.
 */
package org.jalrenor.metrics.backoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jalrenor.metrics.backoffice.aggregation.AggregatorFactory;
import org.jalrenor.metrics.backoffice.aggregation.AggregatorFunction;
import org.jalrenor.metrics.backoffice.exception.BackofficeMetricsException;
import org.jalrenor.metrics.backoffice.model.Metric;
import org.jalrenor.metrics.backoffice.model.MetricsConfig;
import org.jalrenor.metrics.backoffice.model.MetricsConfigs;
import org.jalrenor.metrics.backoffice.utils.MetricsUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BackofficeMetricsServiceTest {
    /**
     * Names with no entry of their own, such as logins or clicks, fall to default_config:
     * analytics, raw, throttled at 2. downloads is summed per repo and user, with user anonymized.
     * latency is averaged per repo, and its upper-case AVG is read case-insensitively.
     */
    private static final String CONFIGS = """
            {"default_config":{"type":"analytics","metric_name":"d","aggregation_function":"none","throttling":2},
             "metrics_configs":[
              {"type":"consumption","metric_name":"downloads","aggregation_function":"sum","throttling":5,
               "group_by_fields":["repo","user"],"anonymize_fields":["user"]},
              {"type":"consumption","metric_name":"storage","aggregation_function":"none","throttling":5},
              {"type":"analytics","metric_name":"latency","aggregation_function":"AVG","throttling":5,"group_by_fields":["repo"]}],
             "aggregation_period_minutes":1,"jpd_connected":true,"max_chars_per_metric":300}""";
    /**
     * 900 000 ms is fifteen minutes, longer than any test runs.
     */
    private static final long NO_ROTATION = 900_000;

    @TempDir
    Path usageDir;

    private BackofficeMetricsService service(String json, long rotationMs, long collectSec, TenantContextService tenants,
                                             TenantRegistryService registry) throws Exception {
        MetricsConfigs configs = new ObjectMapper().readValue(json, MetricsConfigs.class);
        // Every tenant gets the same parsed configs, and the boolean flag is true exactly when a
        // tenant context service is passed.
        return new BackofficeMetricsService(usageDir.toString(), rotationMs, tenant -> Optional.of(configs), collectSec,
                "1.0", tenants != null, tenants, registry);
    }

    private static Metric metric(String name, double value, Map<String, String> labels) {
        return Metric.builder().metricName(name).value(value).labels(labels).build();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, until the file exists and has content,
     * then reads it anyway. A file that stays empty yields "" only after the full wait, and a file
     * never created makes readString throw.
     */
    private String awaitFile(String name) throws Exception {
        Path file = usageDir.resolve(name);
        for (int i = 0; i < 100 && (!Files.exists(file) || Files.size(file) == 0); i++) {
            Thread.sleep(50);
        }
        return Files.readString(file);
    }

    @Test
    public void timerWritesEachTypeToItsOwnFile() throws Exception {
        BackofficeMetricsService service = service(CONFIGS, NO_ROTATION, 1, null, null);
        service.log(metric("logins", 1, Map.of("repo", "libs")));
        service.log(metric("storage", 7, null));
        service.log(metric("latency", 2, Map.of("repo", "libs")));
        service.log(metric("latency", 4, Map.of("repo", "libs")));
        service.log(metric("downloads", 3, Map.of("repo", "libs", "user", "alice")));

        // In these lines the labels print sorted by name with __version added, the value prints
        // with six decimals, and a further field follows a space, so only the prefix is compared.
        assertTrue(awaitFile("raw_analytics_metrics.log").startsWith("logins{__version=\"1.0\",repo=\"libs\"} 1.000000 "));
        assertTrue(awaitFile("raw_consumption_metrics.log").startsWith("storage{__version=\"1.0\"} 7.000000 "));
        // The two latency values 2 and 4 become one line with avg 3, and labels record the line
        // count, function and grouping fields.
        assertTrue(awaitFile("aggregated_analytics_metrics.log").startsWith("latency{__aggregated_lines_count=\"2\","
                + "__aggregation_function=\"avg\",__group_by_fields=\"[repo]\",__version=\"1.0\",repo=\"libs\"} 3.000000 "));
        String consumption = awaitFile("aggregated_consumption_metrics.log");
        assertTrue(consumption.contains("__anonymized_fields=\"[user]\""));
        // The single downloads value sums to 3, and the user label holds MetricsUtils.anonymize of
        // the raw name, which appears nowhere in the file.
        assertTrue(consumption.contains("user=\"" + MetricsUtils.anonymize("alice") + "\"} 3.000000 "));
        assertFalse(consumption.contains("alice"));
        service.shutdown();
    }

    @Test
    public void logRejectsMissingNameOrTenantService() throws Exception {
        BackofficeMetricsService single = service(CONFIGS, NO_ROTATION, 60, null, null);
        assertThrows(BackofficeMetricsException.class, () -> single.log(null));
        assertThrows(BackofficeMetricsException.class, () -> single.log(metric(null, 1, null)));
        // This constructor form sets the flag true but passes no tenant service, and logging then
        // throws.
        BackofficeMetricsService multi = new BackofficeMetricsService(usageDir.toString(), NO_ROTATION,
                tenant -> Optional.empty(), "1.0", true, null);
        assertThrows(BackofficeMetricsException.class, () -> multi.log(metric("logins", 1, null)));
        single.shutdown();
        multi.shutdown();
    }

    @Test
    public void multiTenantLabelsActiveTenantsAndDropsDeletedOnes() throws Exception {
        AtomicReference<String> current = new AtomicReference<>();
        AtomicReference<Consumer<String>> onDeleted = new AtomicReference<>();
        TenantRegistryService registry = new TenantRegistryService() {
            public void registerForTenantDeleted(String name, Consumer<String> callback) {
                onDeleted.set(callback);
            }

            public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
                if (tenantId.equals("inactive")) {
                    throw new TenantRegistryException("unknown tenant");
                }
                return () -> tenantId;
            }
        };
        // The tenant context reads current whenever its id is asked for, so each log below is
        // preceded by setting the tenant.
        BackofficeMetricsService service = service(CONFIGS, NO_ROTATION, 1,
                () -> Optional.of((TenantContext) current::get), registry);
        for (String tenant : List.of("t1", "inactive", "deleted")) {
            current.set(tenant);
            service.log(metric("logins", 1, null));
        }
        // The deletion callback fires right after the logs, within the first one-second collection
        // period, and the registry throws for inactive.
        onDeleted.get().accept("deleted");

        String lines = awaitFile("raw_analytics_metrics.log");
        // The text up to the file's last space must equal a whole line, so the file holds exactly
        // one line: t1's, labelled with __tenant_id.
        assertEquals("logins{__tenant_id=\"t1\",__version=\"1.0\"} 1.000000", lines.substring(0, lines.lastIndexOf(' ')));
        service.shutdown();
    }

    @Test
    public void throttlingLineLimitAndShutdownFlush() throws Exception {
        // The three clicks are logged together under the default throttling of 2, so only values 0
        // and 1 are kept.
        BackofficeMetricsService service = service(CONFIGS, NO_ROTATION, 2, null, null);
        for (int i = 0; i < 3; i++) {
            service.log(metric("clicks", i, null));
        }
        // The 300-character path label makes the line longer than max_chars_per_metric of 300, and
        // the consumption file below exists yet stays empty.
        service.log(metric("storage", 1, Map.of("path", "x".repeat(300))));
        List<String> clicks = awaitFile("raw_analytics_metrics.log").lines().toList();
        assertEquals(2, clicks.size());
        assertFalse(clicks.get(0).contains("__last_before_throttling"));
        assertTrue(clicks.get(1).startsWith("clicks{__last_before_throttling=\"true\",__version=\"1.0\"} 1.000000"));
        assertEquals("", awaitFile("raw_consumption_metrics.log"));

        service.log(metric("storage", 5, null));
        // Shutdown follows this log at once, so the line read afterwards was written by shutdown
        // itself.
        service.shutdown();
        assertTrue(Files.readString(usageDir.resolve("raw_consumption_metrics.log")).startsWith("storage{__version=\"1.0\"} 5.000000"));
    }

    @Test
    public void nothingIsWrittenWhileJpdIsDisconnected() throws Exception {
        // With jpd_connected false, nothing reaches the file, either at the collection the 1.5 s
        // sleep covers or at shutdown. Files.size below also proves the file exists.
        BackofficeMetricsService service = service(CONFIGS.replace("\"jpd_connected\":true", "\"jpd_connected\":false"),
                NO_ROTATION, 1, null, null);
        service.log(metric("logins", 1, null));
        Thread.sleep(1500);
        service.log(metric("logins", 2, null));
        service.shutdown();
        assertEquals(0, Files.size(usageDir.resolve("raw_analytics_metrics.log")));
    }

    @Test
    public void rotationArchivesOnlyNonEmptyFiles() throws Exception {
        BackofficeMetricsService service = service(CONFIGS, 200, 1, null, null);
        service.log(metric("logins", 1, null));
        Path archived = usageDir.resolve("archived");
        // Waits up to five seconds for the archived directory, then 600 ms more, about three
        // rotation periods. A single archive then shows that rotating empty files leaves nothing
        // behind.
        for (int i = 0; i < 100 && !Files.isDirectory(archived); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(600);
        List<Path> archives;
        try (Stream<Path> files = Files.list(archived)) {
            archives = files.toList();
        }
        assertEquals(1, archives.size());
        assertTrue(archives.get(0).getFileName().toString().startsWith("raw_analytics_metrics."));
        assertTrue(Files.readString(archives.get(0)).startsWith("logins{__version=\"1.0\"} 1.000000"));
        assertEquals(0, Files.size(usageDir.resolve("raw_analytics_metrics.log")));
        service.shutdown();
    }

    @Test
    public void aggregatorsAndFunctionNames() throws Exception {
        List<Metric> group = List.of(metric("m", 2, Map.of()), metric("m", 4, Map.of()), metric("m", 9, Map.of()));
        // For 2, 4 and 9: sum 15, count 3, min 2, max 9, and avg 15 / 3 = 5.
        Map<String, Double> expected = Map.of("sum", 15.0, "count", 3.0, "min", 2.0, "max", 9.0, "avg", 5.0);
        expected.forEach((function, value) -> {
            // The function name is passed in upper case, yet the label comes back lower case.
            MetricsConfig config = MetricsConfig.builder().aggregationFunction(function.toUpperCase()).build();
            List<Metric> aggregated = AggregatorFactory.getAggregationFunction(config).aggregate(config, group);
            assertEquals(value, aggregated.get(0).getValue());
            assertEquals(function, aggregated.get(0).getLabels().get("__aggregation_function"));
        });
        assertEquals(AggregatorFunction.NONE, AggregatorFunction.toEnum(null));
        assertEquals(AggregatorFunction.NONE, AggregatorFunction.toEnum("median"));
    }

    @Test
    public void configsReadFromSnakeCaseJson() throws Exception {
        MetricsConfigs configs = new ObjectMapper().readValue(CONFIGS, MetricsConfigs.class);
        assertEquals("d", configs.getDefaultConfig().getMetricName());
        assertEquals(3, configs.getMetricsConfigs().size());
        // Takes the first config in iteration order, which must follow the JSON order for this to
        // be downloads.
        MetricsConfig downloads = configs.getMetricsConfigs().iterator().next();
        assertEquals(List.of("repo", "user"), downloads.getGroupByFields());
        assertEquals(List.of("user"), downloads.getAnonymizeFields());
        assertEquals(5, downloads.getThrottling());
        assertTrue(configs.isJpdConnected());
        assertEquals(300, configs.getMaxCharsPerMetric());
        assertEquals(1, configs.getAggregationPeriodMinutes());
    }
}
