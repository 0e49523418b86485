/*
 * Runs the predefined metric providers for one minute as a manual demonstration. It builds them
 * from the path of the classpath resource "temp", passes the same logger for both logger
 * parameters, schedules collection on a single-thread executor and then stops everything.
 */
package org.jalrenor.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricServiceTestExample {
    private static final Logger logger = LoggerFactory.getLogger(MetricServiceTestExample.class);
    public static void main(String[] args) throws InterruptedException {
        // getResource returns null when "temp" is not on the classpath, and getPath would then
        // throw NullPointerException before anything starts.
        List<MetricProvider> predefinedProviders = Providers.getPredefinedProviders(ClassLoader.getSystemClassLoader().getResource("temp").getPath());
        MetricsHelper metricsHelper = new MetricsHelper(predefinedProviders, new ArrayList<>());
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        MetricsCollector metricsCollector = metricsHelper.start(logger, logger, 30, executorService);
        TimeUnit.MINUTES.sleep(1);
        // The executor is shut down after the collector stops, so its non-daemon thread no longer
        // keeps the JVM running.
        metricsCollector.stop();
        executorService.shutdown();
    }
}
