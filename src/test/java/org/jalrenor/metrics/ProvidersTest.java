/*
 * Checks that Providers.getPredefinedProviders, given the current directory as its path argument,
 * returns exactly three providers.
 */
package org.jalrenor.metrics;

import java.util.List;

import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ProvidersTest {

    @Test
    void getPredefinedProviders() {
        List<MetricProvider> predefined = Providers.getPredefinedProviders("./");
        Assertions.assertEquals(3, predefined.size());
    }
}
