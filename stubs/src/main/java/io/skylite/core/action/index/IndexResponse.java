/* Stand-in for the host: the id a document was written under. */
package io.skylite.core.action.index;

import io.skylite.core.action.ActionResponse;

public class IndexResponse extends ActionResponse {
    private final String id;

    public IndexResponse(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
