/* Stand-in for the host's ML library: run a registered agent. */
package io.skylite.ml.common.transport.agent;

import io.skylite.core.action.ActionType;
import io.skylite.ml.common.transport.execute.MLExecuteTaskResponse;

public class MLAgentExecuteAction extends ActionType<MLExecuteTaskResponse> {
    public static final MLAgentExecuteAction INSTANCE = new MLAgentExecuteAction();

    private MLAgentExecuteAction() {
        super("cluster:admin/obronor/ml/agent/execute");
    }
}
