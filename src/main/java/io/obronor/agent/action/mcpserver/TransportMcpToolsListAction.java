/*
 * Delegates to the helper's search of the tools index and wraps the returned list with
 * MLMcpToolsResponse.tools; a search failure goes to the listener unchanged.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsListAction;
import io.obronor.agent.transport.mcpserver.requests.list.MLMcpToolsListRequest;
import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

/**
 * Answers the tools registered to serve over MCP, as stored.
 */
public class TransportMcpToolsListAction extends HandledTransportAction<MLMcpToolsListRequest, MLMcpToolsResponse> {
    private final McpToolsHelper mcpToolsHelper;

    @Inject
    public TransportMcpToolsListAction(final TransportService transportService, final ActionFilters actionFilters,
                                       final McpToolsHelper mcpToolsHelper) {
        // Unlike the other actions here, this one passes a request reader,
        // MLMcpToolsListRequest::new, to the base constructor.
        super(MLMcpToolsListAction.NAME, transportService, actionFilters, MLMcpToolsListRequest::new);
        this.mcpToolsHelper = mcpToolsHelper;
    }

    @Override
    protected void doExecute(final Task task, final MLMcpToolsListRequest request, final ActionListener<MLMcpToolsResponse> listener) {
        // Tools past the helper's MAX_TOOLS limit are not in the list.
        mcpToolsHelper.searchRegisteredTools(ActionListener.wrap(tools -> listener.onResponse(MLMcpToolsResponse.tools(tools)),
            listener::onFailure));
    }
}
