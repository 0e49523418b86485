/*
 * Shared string keys: double-underscore label names attached to emitted metrics, a placeholder
 * value, and config type values.
 */
package org.jalrenor.metrics.backoffice.utils;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MetricsConstants {
    public static final String AGGREGATION_FUNC_LABEL_KEY = "__aggregation_function";
    public static final String AGGREGATED_LINES_COUNT_LABEL_KEY = "__aggregated_lines_count";
    public static final String LAST_THROTTLING_FUNC_LABEL_KEY = "__last_before_throttling";
    public static final String ANONYMIZED_LABEL_KEY = "__anonymized_fields";
    public static final String GROUP_BY_LABEL_KEY = "__group_by_fields";
    public static final String VERSION_LABEL_KEY = "__version";
    public static final String NA = "NA";
    /**
     * ConfigUtils compares a config's type to this value with equals, so the match is exact and
     * case-sensitive.
     */
    public static final String ANALYTICS_KEY = "analytics";
    public static final String SINGLE_TENANT_KEY = "single_tenant";
    public static final String TENANT_ID_LABEL_KEY = "__tenant_id";

}
