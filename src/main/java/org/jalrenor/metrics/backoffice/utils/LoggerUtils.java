/*
 * Builds a standalone logback LoggerContext for metrics output, configured from a classpath XML
 * file with properties for the usage directory, the rotation interval and an archive subdirectory.
 * Because it is a fresh context, it does not affect the application's own logging setup.
 */
package org.jalrenor.metrics.backoffice.utils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import java.io.File;
import java.io.IOException;

import org.jalrenor.common.logging.logback.LogbackContextConfigurator;
import org.springframework.core.io.ClassPathResource;

public class LoggerUtils {
    public static final String DEFAULT_LOGBACK_FILENAME = "backoffice-metrics-logback.xml";

    public static LoggerContext setupLogbackForMetrics(String usageDataDir, long logRotationInterval){
        try {
            LoggerContext lc = new LoggerContext();
            // A new context is built here, so it is given its own MDC adapter.
            lc.setMDCAdapter(new LogbackMDCAdapter());
            LogbackContextConfigurator configurator = LogbackContextConfigurator.configure(lc);
            configurator.property("usage.dir",usageDataDir);
            configurator.property("log.rotation.interval", String.valueOf(logRotationInterval));
            // Archive path is resolved under the usage dir, e.g. "/data/usage" gives
            // "/data/usage/archived".
            configurator.property("usage.dir.archived", new File(usageDataDir).toPath().resolve("archived").toString());
            configurator.configSource(new ClassPathResource(DEFAULT_LOGBACK_FILENAME).getInputStream());
            return configurator.build();
        }catch (IOException e){
            // A missing or unreadable classpath resource surfaces as an unchecked exception.
            throw new IllegalStateException("Failed to setup logback configuration file.", e);
        }
    }
}
