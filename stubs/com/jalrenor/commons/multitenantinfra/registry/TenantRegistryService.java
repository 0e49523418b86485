// Stand-in for the maker's multi-tenant library, which no public registry serves: the host
// hands its implementation to BackofficeMetricsService; this is the type only.
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.function.Consumer;

public interface TenantRegistryService {
    void registerForTenantDeleted(String listenerName, Consumer<String> onTenantDeleted);

    TenantContext getTenantContext(String tenantId) throws TenantRegistryException;
}
