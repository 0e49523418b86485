// Stand-in for the maker's multi-tenant library, which no public registry serves: the host
// hands its implementation to BackofficeMetricsService; this is the type only.
package com.jalrenor.commons.multitenantinfra.context;

public interface TenantContext {
    String getId();
}
