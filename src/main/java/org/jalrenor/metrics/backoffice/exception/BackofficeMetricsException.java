/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package org.jalrenor.metrics.backoffice.exception;

public class BackofficeMetricsException extends Exception {

    public BackofficeMetricsException(String message) {
        super(message);
    }
}
