// Stand-in for the maker's logging library, which no public registry serves: a small working
// replacement written from its callers in this project.
package org.jalrenor.common.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Configures a LoggerContext from a logback XML source, with properties the XML reads as ${name}.
 */
public class LogbackContextConfigurator {

    private final LoggerContext context;
    private InputStream configSource;

    private LogbackContextConfigurator(LoggerContext context) {
        this.context = context;
    }

    public static LogbackContextConfigurator configure(LoggerContext context) {
        return new LogbackContextConfigurator(context);
    }

    public LogbackContextConfigurator property(String name, String value) {
        context.putProperty(name, value);
        return this;
    }

    public LogbackContextConfigurator configSource(InputStream configSource) {
        this.configSource = configSource;
        return this;
    }

    /**
     * Runs logback's JoranConfigurator on the context with the source, then closes the source.
     */
    public LoggerContext build() {
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try (InputStream source = configSource) {
            configurator.doConfigure(source);
        } catch (JoranException | IOException e) {
            throw new IllegalStateException("Failed to configure logback context", e);
        }
        return context;
    }
}
