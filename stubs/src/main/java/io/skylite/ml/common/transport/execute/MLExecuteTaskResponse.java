/* Stand-in for the host's ML library: what an executed function answered. */
package io.skylite.ml.common.transport.execute;

import io.skylite.core.action.ActionResponse;
import io.skylite.ml.common.output.model.ModelTensorOutput;

public class MLExecuteTaskResponse extends ActionResponse {
    private final ModelTensorOutput output;

    public MLExecuteTaskResponse(ModelTensorOutput output) {
        this.output = output;
    }

    public ModelTensorOutput getOutput() {
        return output;
    }
}
