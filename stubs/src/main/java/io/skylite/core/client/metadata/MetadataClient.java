/* Stand-in for the host: the client the ML metadata (agents and the like) is read through. */
package io.skylite.core.client.metadata;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.get.GetResponse;

public interface MetadataClient {
    void getDataObject(String index, String id, String tenantId, ActionListener<GetResponse> listener);
}
