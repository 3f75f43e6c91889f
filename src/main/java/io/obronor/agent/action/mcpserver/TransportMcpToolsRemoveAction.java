/*
 * Searches the stored tools and refuses with 404 if any requested name is not among them.
 * Otherwise it deletes the named documents, then executes the remove-on-nodes action with the same
 * request, and answers with the requested names once both succeed.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveOnNodesAction;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.obronor.agent.transport.mcpserver.requests.remove.MLMcpToolsRemoveRequest;
import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.common.action.ActionListener;
import io.skylite.core.StatusException;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes registered MCP tools from the store, then from each node's server. A name not
 * registered refuses the whole request.
 */
public class TransportMcpToolsRemoveAction extends HandledTransportAction<MLMcpToolsRemoveRequest, MLMcpToolsResponse> {
    private final Client client;
    private final McpToolsHelper mcpToolsHelper;

    @Inject
    public TransportMcpToolsRemoveAction(final TransportService transportService, final ActionFilters actionFilters,
                                         final Client client, final McpToolsHelper mcpToolsHelper) {
        super(MLMcpToolsRemoveAction.NAME, transportService, actionFilters);
        this.client = client;
        this.mcpToolsHelper = mcpToolsHelper;
    }

    @Override
    protected void doExecute(final Task task, final MLMcpToolsRemoveRequest request, final ActionListener<MLMcpToolsResponse> listener) {
        mcpToolsHelper.searchRegisteredTools(ActionListener.wrap(registered -> {
            // removeAll drops every occurrence of each stored name, leaving only unknown ones:
            // request [a, c] against stored [a, b] leaves [c], and nothing is deleted.
            List<String> unknown = new ArrayList<>(request.getTools());
            unknown.removeAll(registered.stream().map(McpToolRegisterInput::name).toList());
            if (!unknown.isEmpty()) {
                // The 404 names every unknown tool at once, not only the first.
                listener.onFailure(new StatusException("Tools " + unknown + " are not registered", 404));
                return;
            }
            // Deletion from the index comes before the nodes are told; a failure of the on-nodes
            // call reaches the listener after the documents are already gone.
            mcpToolsHelper.deleteTools(request.getTools(), ActionListener.wrap(deleted -> client.execute(
                MLMcpToolsRemoveOnNodesAction.INSTANCE, request,
                ActionListener.wrap(applied -> listener.onResponse(new MLMcpToolsResponse("removed", request.getTools())),
                    listener::onFailure)), listener::onFailure));
        }, listener::onFailure));
    }
}
