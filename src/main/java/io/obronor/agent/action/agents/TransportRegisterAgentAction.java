/*
 * Turns the request's agent into a map, indexes it as a new document in the agent index and
 * answers with the id taken from the index response; an index failure goes straight to the
 * listener.
 */
package io.obronor.agent.action.agents;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.CommonValue;
import io.skylite.ml.common.transport.agent.MLRegisterAgentAction;

/**
 * Stores an agent definition in the agent system index and answers the id it was given.
 */
public class TransportRegisterAgentAction extends HandledTransportAction<MLRegisterAgentAction.Request, MLRegisterAgentAction.Response> {
    private final Client client;

    @Inject
    public TransportRegisterAgentAction(final TransportService transportService, final ActionFilters actionFilters, final Client client) {
        super(MLRegisterAgentAction.NAME, transportService, actionFilters);
        this.client = client;
    }

    @Override
    protected void doExecute(final Task task, final MLRegisterAgentAction.Request request,
                             final ActionListener<MLRegisterAgentAction.Response> listener) {
        // No id is set on the index request, so the store assigns one, and reading it back from
        // the response is the only way the caller learns where the agent lives.
        IndexRequest index = new IndexRequest(CommonValue.ML_AGENT_INDEX).source(request.agent().toMap());
        client.index(index, ActionListener.wrap(response -> listener.onResponse(new MLRegisterAgentAction.Response(response.getId())),
            listener::onFailure));
    }
}
