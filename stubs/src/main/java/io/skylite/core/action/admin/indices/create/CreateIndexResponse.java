/* Stand-in for the host: whether the index was created (false when it already existed). */
package io.skylite.core.action.admin.indices.create;

import io.skylite.core.action.ActionResponse;

public class CreateIndexResponse extends ActionResponse {
    private final boolean acknowledged;

    public CreateIndexResponse(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
