package io.obronor.agent.action.agents;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.CommonValue;
import io.skylite.ml.common.transport.agent.MLSearchAgentAction;

/**
 * Runs a search body over the stored agents. Before any agent is registered there is no agent
 * index, which answers as no hits rather than as an error.
 */
public class TransportSearchAgentAction extends HandledTransportAction<SearchRequest, SearchResponse> {
    private final Client client;

    @Inject
    public TransportSearchAgentAction(final TransportService transportService, final ActionFilters actionFilters, final Client client) {
        super(MLSearchAgentAction.NAME, transportService, actionFilters);
        this.client = client;
    }

    @Override
    protected void doExecute(final Task task, final SearchRequest request, final ActionListener<SearchResponse> listener) {
        client.search(request.indices(CommonValue.ML_AGENT_INDEX).indicesOptions(IndicesOptions.lenientExpandOpen()), listener);
    }
}
