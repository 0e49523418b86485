// Stand-in for the maker's logging library, which no public registry serves: a small working
// replacement written from its callers in this project.
package org.jalrenor.common.logging.logback.rolling;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

/**
 * A rolling file appender whose daemon thread calls internalRollover() every intervalMs while the
 * appender is started and rollover is enabled.
 */
public abstract class TimeBasedRollingFileAppenderBase extends RollingFileAppender<ILoggingEvent> {

    private final String rolloverThreadEnabledProperty;
    private Thread rolloverThread;

    /**
     * Set from logback XML as &lt;intervalMs&gt;; no rollover thread runs while it is null.
     */
    protected Long intervalMs;

    protected TimeBasedRollingFileAppenderBase(String rolloverThreadEnabledProperty) {
        this.rolloverThreadEnabledProperty = rolloverThreadEnabledProperty;
    }

    public void setIntervalMs(Long intervalMs) {
        this.intervalMs = intervalMs;
    }

    /**
     * Read before each rollover: the system property named in the constructor is true and an
     * interval is set.
     */
    protected boolean isRolloverEnabled() {
        return Boolean.getBoolean(rolloverThreadEnabledProperty) && intervalMs != null;
    }

    protected void internalRollover() {
        rollover();
    }

    @Override
    public void start() {
        super.start();
        if (isStarted() && intervalMs != null) {
            rolloverThread = new Thread(this::rolloverLoop, getName() + "-rollover");
            rolloverThread.setDaemon(true);
            rolloverThread.start();
        }
    }

    private void rolloverLoop() {
        try {
            while (isStarted()) {
                Thread.sleep(intervalMs);
                if (isStarted() && isRolloverEnabled()) {
                    internalRollover();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        if (rolloverThread != null) {
            rolloverThread.interrupt();
        }
        super.stop();
    }
}
