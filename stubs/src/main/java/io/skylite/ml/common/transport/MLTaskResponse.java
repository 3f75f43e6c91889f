/* Stand-in for the host's ML library: what a prediction answers. */
package io.skylite.ml.common.transport;

import io.skylite.core.action.ActionResponse;

public class MLTaskResponse extends ActionResponse {
    private final Object output;

    public MLTaskResponse(Object output) {
        this.output = output;
    }

    public Object getOutput() {
        return output;
    }
}
