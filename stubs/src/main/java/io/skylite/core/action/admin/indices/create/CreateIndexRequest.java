/* Stand-in for the host: create an index with a mapping. */
package io.skylite.core.action.admin.indices.create;

import io.skylite.core.action.ActionRequest;

import java.util.Map;

public class CreateIndexRequest extends ActionRequest {
    private final String index;
    private Map<String, Object> mapping = Map.of();

    public CreateIndexRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public CreateIndexRequest mapping(Map<String, Object> mapping) {
        this.mapping = mapping;
        return this;
    }

    public Map<String, Object> mapping() {
        return mapping;
    }
}
