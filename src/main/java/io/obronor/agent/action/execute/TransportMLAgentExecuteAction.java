/*
 * Handles the agent-execute transport action by turning each incoming request into an
 * MLExecuteTaskRequest and handing it, with its function name, to the agent execute task runner.
 * The runner receives the transport service and the caller's listener, so execution and the reply
 * happen in the runner, not here.
 */
package io.obronor.agent.action.execute;

import io.obronor.agent.task.MLAgentExecuteTaskRunner;
import io.obronor.ml.common.task.MLTaskRunner;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.transport.execute.MLExecuteTaskRequest;
import io.skylite.ml.common.transport.execute.MLExecuteTaskResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransportMLAgentExecuteAction extends HandledTransportAction<ActionRequest, MLExecuteTaskResponse> {
    private static final Logger log = LogManager.getLogger(TransportMLAgentExecuteAction.class);
    /**
     * Typed as the generic runner interface, though the constructor always supplies the
     * agent-specific runner.
     */
    private final MLTaskRunner<MLExecuteTaskRequest, MLExecuteTaskResponse> mlAgentExecuteTaskRunner;
    private final TransportService transportService;


    @Inject
    public TransportMLAgentExecuteAction(final TransportService transportService, final ActionFilters actionFilters,
                                         final MLAgentExecuteTaskRunner mlAgentExecuteTaskRunner) {
        // Registers the action name and the reader used to deserialize incoming requests from the
        // wire.
        super("cluster:admin/obronor/ml/agent/execute", transportService, actionFilters, MLExecuteTaskRequest::new);
        this.mlAgentExecuteTaskRunner = mlAgentExecuteTaskRunner;
        this.transportService = transportService;
    }

    @Override
    protected void doExecute(final Task task, final ActionRequest request, final ActionListener<MLExecuteTaskResponse> listener) {
        // The handler accepts plain ActionRequest, so it is converted before any request field is
        // read.
        MLExecuteTaskRequest mlExecuteTaskRequest = MLExecuteTaskRequest.fromActionRequest(request);
        FunctionName functionName = mlExecuteTaskRequest.getFunctionName();
        // This method never completes the listener itself; that is left to the runner.
        this.mlAgentExecuteTaskRunner.run(functionName, mlExecuteTaskRequest, transportService, listener);
    }


}
