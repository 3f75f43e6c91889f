/* Stand-in for the host: the mappings of the indices asked for. */
package io.skylite.core.action.admin.indices.get;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.cluster.metadata.MappingMetadata;

import java.util.Map;

public class GetIndexResponse extends ActionResponse {
    private final Map<String, MappingMetadata> mappings;

    public GetIndexResponse(Map<String, MappingMetadata> mappings) {
        this.mappings = mappings;
    }

    public Map<String, MappingMetadata> mappings() {
        return mappings;
    }
}
