/* Stand-in for the host: one document, or that it does not exist. */
package io.skylite.core.action.get;

import io.skylite.core.action.ActionResponse;

import java.util.Map;

public class GetResponse extends ActionResponse {
    private final String id;
    private final Map<String, Object> source;

    public GetResponse(String id, Map<String, Object> source) {
        this.id = id;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public boolean isExists() {
        return source != null;
    }

    public Map<String, Object> getSourceAsMap() {
        return source;
    }
}
