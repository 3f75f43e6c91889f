/*
 * Reads one agent document by id from the agent index and parses its source into an agent for the
 * response. A missing document becomes a 404 status error built by notFound, which the delete
 * action reuses, and failures of the read go to the listener as they come.
 */
package io.obronor.agent.action.agents;

import io.skylite.common.action.ActionListener;
import io.skylite.core.StatusException;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.CommonValue;
import io.skylite.ml.common.agent.MLAgent;
import io.skylite.ml.common.transport.agent.MLAgentGetAction;

/**
 * Answers a stored agent by id; an id nothing is stored under is a not-found error.
 */
public class GetAgentTransportAction extends HandledTransportAction<MLAgentGetAction.Request, MLAgentGetAction.Response> {
    private final Client client;

    @Inject
    public GetAgentTransportAction(final TransportService transportService, final ActionFilters actionFilters, final Client client) {
        super(MLAgentGetAction.NAME, transportService, actionFilters);
        this.client = client;
    }

    @Override
    protected void doExecute(final Task task, final MLAgentGetAction.Request request,
                             final ActionListener<MLAgentGetAction.Response> listener) {
        client.get(new GetRequest(CommonValue.ML_AGENT_INDEX, request.agentId()), ActionListener.wrap(response -> {
            // Absence shows up here as isExists false; it is checked before parsing, since there
            // is then no source to parse.
            if (!response.isExists()) {
                listener.onFailure(notFound(request.agentId()));
                return;
            }
            listener.onResponse(new MLAgentGetAction.Response(MLAgent.parse(response.getSourceAsMap())));
        }, listener::onFailure));
    }

    /**
     * Package-private so the delete action can answer an absent id with the identical message and
     * status 404.
     */
    static StatusException notFound(final String agentId) {
        return new StatusException("Failed to find agent with the provided agent id: " + agentId, 404);
    }
}
