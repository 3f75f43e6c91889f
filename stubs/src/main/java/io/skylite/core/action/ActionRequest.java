/* Stand-in for the host: the base of every request. */
package io.skylite.core.action;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

public abstract class ActionRequest {
    protected ActionRequest() {}

    protected ActionRequest(StreamInput in) throws IOException {}

    public ActionRequestValidationException validate() {
        return null;
    }
}
