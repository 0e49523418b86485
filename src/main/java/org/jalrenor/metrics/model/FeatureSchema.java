/*
 * Mutable holder for a feature's name, domain and action; Lombok generates accessors and
 * constructors.
 */
package org.jalrenor.metrics.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FeatureSchema {
    /**
     * Declaration order fixes the all-arguments constructor's parameter order.
     */
    private String featureName;
    private String domain;
    private String action;
}
