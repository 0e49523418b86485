package org.jalrenor.metrics.backoffice.utils;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * To be used as a value in a cache/map of metric-name -> MetricThrottler, in order to keep track of the last time this metric was sent in order to know if we should send it again or not.
 */
public class MetricThrottler {
    private Instant lastLogTime;
    private AtomicInteger logCount;
    private AtomicBoolean lastLineLogged;

    public MetricThrottler() {
        this.lastLogTime = Instant.now();
        this.logCount = new AtomicInteger(0);
        this.lastLineLogged = new AtomicBoolean(false);
    }

    /**
     * Returns true for the first maxPerHour calls in a window; 0 blocks every call. The window
     * resets once a full hour has passed, e.g. 59 minutes still counts.
     */
    public boolean canLog(long maxPerHour) {
        Instant currentTime = Instant.now();

        if (Duration.between(lastLogTime, currentTime).toHours() >= 1) {
            logCount.set(0);
            lastLogTime = currentTime;
            lastLineLogged.set(false);
        }

        // The count also grows on refused calls.
        return logCount.getAndIncrement() < maxPerHour;
    }

    /**
     * Becomes true when checked while the count equals maxPerHour exactly, and stays true until
     * canLog resets the hour window.
     */
    public boolean isLastLineLogged(long maxPerHour) {
        if(logCount.get() == maxPerHour && !lastLineLogged.get()) {
            lastLineLogged.set(true);
        }
        return lastLineLogged.get();
    }
}
