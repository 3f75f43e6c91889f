/*
 * Builds a server specification for each requested tool through the holder's helper, then applies
 * them one by one to the node's MCP server from the static holder, removing a same-named tool
 * first. It answers with the applied names in request order. It does no index work; the register
 * action executes it after the tools are stored.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterOnNodesAction;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.obronor.agent.transport.mcpserver.requests.register.MLMcpToolsRegisterRequest;
import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.modelcontextprotocol.server.McpStatelessServerFeatures;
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
 * Adds registered tools to this node's MCP server, replacing a tool served under the same name.
 */
public class TransportMcpToolsRegisterOnNodesAction extends HandledTransportAction<MLMcpToolsRegisterRequest, MLMcpToolsResponse> {
    private final McpStatelessServerHolder mcpStatelessServerHolder;

    @Inject
    public TransportMcpToolsRegisterOnNodesAction(final TransportService transportService, final ActionFilters actionFilters,
                                                  final McpStatelessServerHolder mcpStatelessServerHolder) {
        // The injected constructor binds the register-on-nodes action name; the protected one lets
        // a subclass run this logic under another name.
        this(MLMcpToolsRegisterOnNodesAction.NAME, transportService, actionFilters, mcpStatelessServerHolder);
    }

    protected TransportMcpToolsRegisterOnNodesAction(final String actionName, final TransportService transportService,
                                                     final ActionFilters actionFilters,
                                                     final McpStatelessServerHolder mcpStatelessServerHolder) {
        super(actionName, transportService, actionFilters);
        this.mcpStatelessServerHolder = mcpStatelessServerHolder;
    }

    @Override
    protected void doExecute(final Task task, final MLMcpToolsRegisterRequest request, final ActionListener<MLMcpToolsResponse> listener) {
        // Every specification is made first, so a tool that cannot be made leaves the server as it was.
        List<McpStatelessServerFeatures.SyncToolSpecification> specifications = new ArrayList<>();
        for (McpToolRegisterInput tool : request.getTools()) {
            // createToolSpecification throws for a type with no factory, which ends doExecute
            // before the server is fetched or touched.
            specifications.add(mcpStatelessServerHolder.getMcpToolsHelper().createToolSpecification(tool));
        }
        // Throws IllegalStateException if the server has been shut down, before any tool is
        // changed.
        McpStatelessSyncServer server = McpStatelessServerHolder.getMcpStatelessSyncServer();
        List<String> applied = new ArrayList<>();
        for (McpStatelessServerFeatures.SyncToolSpecification specification : specifications) {
            String name = specification.tool().name();
            // The existing tool is removed first so addTool installs the new specification; a
            // request naming a tool twice applies both in turn, and the later one stays served.
            if (server.listTools().stream().anyMatch(served -> served.name().equals(name))) {
                server.removeTool(name);
            }
            server.addTool(specification);
            applied.add(name);
        }
        listener.onResponse(new MLMcpToolsResponse("applied", applied));
    }
}
