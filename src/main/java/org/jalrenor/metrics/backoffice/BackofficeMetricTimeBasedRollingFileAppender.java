/*
 * Rolls a metrics log file over on a time basis, but only once an interval is set, and skips the
 * roll when the current file exists and is empty. Any exception raised during rollover is logged,
 * so none leaves internalRollover.
 */
package org.jalrenor.metrics.backoffice;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.logging.logback.rolling.TimeBasedRollingFileAppenderBase;

@Slf4j
public class BackofficeMetricTimeBasedRollingFileAppender extends TimeBasedRollingFileAppenderBase {

    public BackofficeMetricTimeBasedRollingFileAppender() {
        super("NA");
    }

    @Override
    protected boolean isRolloverEnabled() {
        // Rollover stays off until intervalMs, inherited from the base class, has been set.
        return intervalMs != null;
    }

    @Override
    protected void internalRollover() {
        try {
            String filePath = getFile();
            if (filePath != null) {
                File currentFile = new File(filePath);
                // An empty file has nothing worth rolling over
                if (currentFile.exists() && currentFile.length() == 0) {
                    log.debug("Skipping rollover for {} as the file is empty", getName());
                    return;
                }
            }
            rollover();
            log.debug("{} rollover completed", getName());
        } catch (Exception e) {
            log.error("Failed to rollover {}", getName(), e);
        }
    }
}
