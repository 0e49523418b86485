/*
 * Anonymizes a label value by hashing its UTF-8 bytes with JFrogBase58's digest and encoding the
 * result. A null value throws at getBytes.
 */
package org.jalrenor.metrics.backoffice.utils;

import java.nio.charset.StandardCharsets;

import lombok.experimental.UtilityClass;

import org.jalrenor.security.crypto.JFrogBase58;

@UtilityClass
public class MetricsUtils {
    
    public static String anonymize(String value) {
        return JFrogBase58.encode(JFrogBase58.getSha256MessageDigest().digest(value.getBytes(StandardCharsets.UTF_8)));
    }
}
