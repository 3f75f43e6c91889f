package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.core.action.ActionType;

/**
 * Applies registered tools on each node, adding them to its MCP server.
 */
public class MLMcpToolsRegisterOnNodesAction extends ActionType<MLMcpToolsResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/register/nodes";
    public static final MLMcpToolsRegisterOnNodesAction INSTANCE = new MLMcpToolsRegisterOnNodesAction();

    private MLMcpToolsRegisterOnNodesAction() {
        super(NAME);
    }
}
