/*
 * Passes each agent execution task to the injected agent executor, handing over the request's
 * input and the caller's listener unchanged, so the executor alone answers or fails the call.
 */
package io.obronor.agent.task;

import io.obronor.agent.runners.MLAgentExecutor;
import io.obronor.ml.common.task.MLTaskRunner;
import io.skylite.common.action.ActionListener;
import io.skylite.core.common.inject.Inject;
import io.skylite.ml.common.transport.execute.MLExecuteTaskRequest;
import io.skylite.ml.common.transport.execute.MLExecuteTaskResponse;

/**
 * Runs an agent execution task through the agent executor the plug-in built.
 */
public class MLAgentExecuteTaskRunner extends MLTaskRunner<MLExecuteTaskRequest, MLExecuteTaskResponse> {
    private final MLAgentExecutor agentExecutor;

    @Inject
    public MLAgentExecuteTaskRunner(final MLAgentExecutor agentExecutor) {
        this.agentExecutor = agentExecutor;
    }

    @Override
    protected void executeTask(final MLExecuteTaskRequest request, final ActionListener<MLExecuteTaskResponse> listener) {
        // The listener is not wrapped, so the executor's response or failure reaches the caller as
        // it is.
        agentExecutor.execute(request.getInput(), listener);
    }
}
