/*
 * Deletes the agent document whose id the request names from the agent index and answers with the
 * deleted id. A delete that finds no document becomes the same 404 error the get action builds,
 * and any failure of the delete call is passed on unchanged.
 */
package io.obronor.agent.action.agents;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.CommonValue;
import io.skylite.ml.common.transport.agent.MLAgentDeleteAction;

/**
 * Removes a stored agent; an id nothing is stored under is a not-found error.
 */
public class DeleteAgentTransportAction extends HandledTransportAction<MLAgentDeleteAction.Request, MLAgentDeleteAction.Response> {
    private final Client client;

    @Inject
    public DeleteAgentTransportAction(final TransportService transportService, final ActionFilters actionFilters, final Client client) {
        super(MLAgentDeleteAction.NAME, transportService, actionFilters);
        this.client = client;
    }

    @Override
    protected void doExecute(final Task task, final MLAgentDeleteAction.Request request,
                             final ActionListener<MLAgentDeleteAction.Response> listener) {
        client.delete(new DeleteRequest(CommonValue.ML_AGENT_INDEX, request.agentId()), ActionListener.wrap(response -> {
            // When no document had the id, isFound is false; the return keeps the listener from
            // also getting a response.
            if (!response.isFound()) {
                listener.onFailure(GetAgentTransportAction.notFound(request.agentId()));
                return;
            }
            listener.onResponse(new MLAgentDeleteAction.Response(response.getId()));
        }, listener::onFailure));
    }
}
