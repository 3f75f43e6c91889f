/* Stand-in for the host: whether the document was there to delete. */
package io.skylite.core.action.delete;

import io.skylite.core.action.ActionResponse;

public class DeleteResponse extends ActionResponse {
    private final String id;
    private final boolean found;

    public DeleteResponse(String id, boolean found) {
        this.id = id;
        this.found = found;
    }

    public String getId() {
        return id;
    }

    public boolean isFound() {
        return found;
    }
}
