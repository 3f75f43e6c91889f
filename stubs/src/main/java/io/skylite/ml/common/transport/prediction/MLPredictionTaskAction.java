/* Stand-in for the host's ML library: run a model. */
package io.skylite.ml.common.transport.prediction;

import io.skylite.core.action.ActionType;
import io.skylite.ml.common.transport.MLTaskResponse;

public class MLPredictionTaskAction extends ActionType<MLTaskResponse> {
    public static final MLPredictionTaskAction INSTANCE = new MLPredictionTaskAction();

    private MLPredictionTaskAction() {
        super("cluster:admin/obronor/ml/predict");
    }
}
