/*
 * Fetches the node's MCP server from the static holder and removes each requested tool it
 * currently lists, answering with only the names actually removed; it touches no index.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveOnNodesAction;
import io.obronor.agent.transport.mcpserver.requests.remove.MLMcpToolsRemoveRequest;
import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stops this node's MCP server serving the named tools.
 */
public class TransportMcpToolsRemoveOnNodesAction extends HandledTransportAction<MLMcpToolsRemoveRequest, MLMcpToolsResponse> {

    @Inject
    public TransportMcpToolsRemoveOnNodesAction(final TransportService transportService, final ActionFilters actionFilters) {
        super(MLMcpToolsRemoveOnNodesAction.NAME, transportService, actionFilters);
    }

    @Override
    protected void doExecute(final Task task, final MLMcpToolsRemoveRequest request, final ActionListener<MLMcpToolsResponse> listener) {
        // Throws IllegalStateException if the server has been shut down.
        McpStatelessSyncServer server = McpStatelessServerHolder.getMcpStatelessSyncServer();
        List<String> removed = new ArrayList<>();
        for (String name : request.getTools()) {
            // A name not served is skipped rather than failing, so a repeated request just answers
            // with an empty list: serving [a, b] and asked for [a, c], it removes a and answers
            // [a].
            if (server.listTools().stream().anyMatch(served -> served.name().equals(name))) {
                server.removeTool(name);
                removed.add(name);
            }
        }
        listener.onResponse(new MLMcpToolsResponse("removed", removed));
    }
}
