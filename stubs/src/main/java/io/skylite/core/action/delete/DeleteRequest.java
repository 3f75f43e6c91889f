/* Stand-in for the host: remove one document. */
package io.skylite.core.action.delete;

import io.skylite.core.action.ActionRequest;

public class DeleteRequest extends ActionRequest {
    private final String index;
    private final String id;

    public DeleteRequest(String index, String id) {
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
