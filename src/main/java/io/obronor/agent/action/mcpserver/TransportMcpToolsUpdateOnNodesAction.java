package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateOnNodesAction;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.transport.TransportService;

/**
 * Applies updated tools on this node's MCP server: each is served anew under its name, as a
 * registration is.
 */
public class TransportMcpToolsUpdateOnNodesAction extends TransportMcpToolsRegisterOnNodesAction {

    @Inject
    public TransportMcpToolsUpdateOnNodesAction(final TransportService transportService, final ActionFilters actionFilters,
                                                final McpStatelessServerHolder mcpStatelessServerHolder) {
        super(MLMcpToolsUpdateOnNodesAction.NAME, transportService, actionFilters, mcpStatelessServerHolder);
    }
}
