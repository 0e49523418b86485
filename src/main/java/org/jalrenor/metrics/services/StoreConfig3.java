/*
 * Provides a StoreConfig named storeConfig3 that overrides only the store name; its aggregate
 * method ignores the snapshot it receives.
 */
package org.jalrenor.metrics.services;

import java.util.List;

import org.jalrenor.metrics.model.Sample;
import org.jalrenor.metrics.model.StoreConfig;

public class StoreConfig3 implements StoreConfig {

    @Override
    public String getStoreName() {
        return "storeConfig3";
    }

    public List<Sample<?>> aggregate(List<Sample<?>> snapshot) {
        return null;
    }
}
