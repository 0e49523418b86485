package org.jalrenor.metrics.backoffice;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.TriggeringPolicy;
import ch.qos.logback.core.rolling.helper.CompressionMode;
import ch.qos.logback.core.rolling.helper.FileNamePattern;
import ch.qos.logback.core.rolling.helper.RenameUtil;
import ch.qos.logback.core.spi.ContextAwareBase;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Rolling policy of the back-office metric logs, named in backoffice-metrics-logback.xml. Each
 * rollover moves the active file to the name fileNamePattern gives for the rollover's instant, so
 * the pattern's %d must count milliseconds. Logged events never trigger a rollover; only the
 * appender's rollover thread does.
 */
public class BackofficeMetricRollingPolicy extends ContextAwareBase implements RollingPolicy, TriggeringPolicy<ILoggingEvent> {

    private final RenameUtil renameUtil = new RenameUtil();
    private String fileNamePattern;
    private FileNamePattern archiveNamePattern;
    private FileAppender<?> parent;
    private Instant lastRollover = Instant.EPOCH;

    public void setFileNamePattern(String fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }

    @Override
    public void start() {
        archiveNamePattern = new FileNamePattern(fileNamePattern, context);
        renameUtil.setContext(context);
    }

    @Override
    public void stop() {
        archiveNamePattern = null;
    }

    @Override
    public boolean isStarted() {
        return archiveNamePattern != null;
    }

    @Override
    public void rollover() throws RolloverFailure {
        // A rollover within the millisecond of the previous one takes the next millisecond, so no
        // two rollovers share an archive name.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        lastRollover = now.isAfter(lastRollover) ? now : lastRollover.plusMillis(1);
        renameUtil.rename(getActiveFileName(), archiveNamePattern.convert(lastRollover));
    }

    @Override
    public String getActiveFileName() {
        return parent.rawFileProperty();
    }

    @Override
    public CompressionMode getCompressionMode() {
        return CompressionMode.NONE;
    }

    @Override
    public void setParent(FileAppender<?> appender) {
        this.parent = appender;
    }

    @Override
    public boolean isTriggeringEvent(File activeFile, ILoggingEvent event) {
        return false;
    }
}
