/* Stand-in for the host: fetch one document by id. */
package io.skylite.core.action.get;

import io.skylite.core.action.ActionRequest;

public class GetRequest extends ActionRequest {
    private final String index;
    private final String id;

    public GetRequest(String index, String id) {
        this.index = index;
        this.id = id;
    }

    public String index() {
        return index;
    }

    public String id() {
        return id;
    }
}
