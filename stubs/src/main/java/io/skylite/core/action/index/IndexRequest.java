/* Stand-in for the host: write one document (a new id is made when none is given). */
package io.skylite.core.action.index;

import io.skylite.core.action.ActionRequest;

import java.util.Map;

public class IndexRequest extends ActionRequest {
    private final String index;
    private String id;
    private Map<String, Object> source;

    public IndexRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public IndexRequest id(String id) {
        this.id = id;
        return this;
    }

    public String id() {
        return id;
    }

    public IndexRequest source(Map<String, Object> source) {
        this.source = source;
        return this;
    }

    public Map<String, Object> source() {
        return source;
    }
}
