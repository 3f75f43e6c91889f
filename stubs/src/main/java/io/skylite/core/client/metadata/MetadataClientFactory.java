/*
 * Stand-in for the host: makes the metadata client. This one reads through the node client on the
 * executor given; with tenant_aware set, a document of another tenant reads as missing.
 */
package io.skylite.core.client.metadata;

import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.client.Client;
import io.skylite.core.xcontent.NamedXContentRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class MetadataClientFactory {
    private MetadataClientFactory() {}

    public static MetadataClient createSdkClient(Client client, NamedXContentRegistry xContentRegistry, Map<String, String> options,
                                                 Executor executor) {
        boolean tenantAware = Boolean.parseBoolean(options.get("tenant_aware"));
        return (index, id, tenantId, listener) -> executor.execute(() -> client.get(new GetRequest(index, id),
            io.skylite.common.action.ActionListener.wrap(response -> listener.onResponse(
                tenantAware && response.isExists() && !Objects.equals(tenantId, response.getSourceAsMap().get("tenant_id"))
                    ? new GetResponse(id, null) : response), listener::onFailure)));
    }
}
