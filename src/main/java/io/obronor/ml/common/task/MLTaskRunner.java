package io.obronor.ml.common.task;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.FunctionName;

/**
 * Runs one kind of ML task. The whole cluster is this node, so a task always runs here; whatever
 * starting it throws is handed to the listener rather than to the transport action.
 */
public abstract class MLTaskRunner<Request extends ActionRequest, Response extends ActionResponse> {

    public void run(final FunctionName functionName, final Request request, final TransportService transportService,
                    final ActionListener<Response> listener) {
        try {
            executeTask(request, listener);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    protected abstract void executeTask(Request request, ActionListener<Response> listener);
}
