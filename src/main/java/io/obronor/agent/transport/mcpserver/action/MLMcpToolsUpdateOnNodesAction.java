/*
 * Declares the per-node update action, identified by NAME and answered with an MLMcpToolsResponse
 * like the other tool actions; the private constructor makes INSTANCE its only object.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.core.action.ActionType;

/**
 * Applies updated tools on each node's MCP server.
 */
public class MLMcpToolsUpdateOnNodesAction extends ActionType<MLMcpToolsResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/update/nodes";
    public static final MLMcpToolsUpdateOnNodesAction INSTANCE = new MLMcpToolsUpdateOnNodesAction();

    private MLMcpToolsUpdateOnNodesAction() {
        super(NAME);
    }
}
