/*
 * Drives a metric appender configured from XML with a 100 ms interval and checks that its rollover
 * thread moves the active file only while the rollover-enabled system property is true. An event
 * logged with the property false must survive four intervals. Once the property is true, four more
 * intervals must leave the active file empty and an archive in place.
 */
package org.jalrenor.metrics;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jalrenor.common.logging.logback.LogbackContextConfigurator;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MetricTimeBasedRollingFileAppenderTest {

    @Test
    public void rollsEveryIntervalOnlyWhileThePropertyIsTrue(@TempDir Path dir) throws Exception {
        // In this text block, formatted turns %1$s into the temp directory and %% into a single %,
        // so logback sees %i and %msg%n.
        String xml = """
                <configuration>
                  <appender name="METRIC" class="org.jalrenor.metrics.MetricTimeBasedRollingFileAppender">
                    <file>%1$s/metric.log</file>
                    <intervalMs>100</intervalMs>
                    <rollingPolicy class="ch.qos.logback.core.rolling.FixedWindowRollingPolicy">
                      <fileNamePattern>%1$s/metric.%%i.log</fileNamePattern>
                      <maxIndex>1</maxIndex>
                    </rollingPolicy>
                    <triggeringPolicy class="ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy"/>
                    <encoder><pattern>%%msg%%n</pattern></encoder>
                  </appender>
                  <logger name="metrics"><appender-ref ref="METRIC"/></logger>
                </configuration>""".formatted(dir);
        LoggerContext context = new LoggerContext();
        // The context is built by hand, so it gets an MDC adapter before any event is logged.
        context.setMDCAdapter(new LogbackMDCAdapter());
        LogbackContextConfigurator.configure(context)
                .configSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).build();

        System.setProperty("artifactory.metric.rollover.thread.enabled", "false");
        context.getLogger("metrics").info("kept");
        // 400 ms spans four 100 ms intervals, which would be enough for several rollovers if the
        // property allowed them.
        Thread.sleep(400);
        Assertions.assertEquals("kept\n", Files.readString(dir.resolve("metric.log")));

        System.setProperty("artifactory.metric.rollover.thread.enabled", "true");
        Thread.sleep(400);
        // An empty active file with metric.1.log present shows that at least one rollover ran
        // after the property turned true.
        Assertions.assertEquals("", Files.readString(dir.resolve("metric.log")));
        Assertions.assertTrue(Files.exists(dir.resolve("metric.1.log")));
        // Clearing the property keeps it from carrying over into other tests in the same JVM.
        System.clearProperty("artifactory.metric.rollover.thread.enabled");
        context.stop();
    }
}
