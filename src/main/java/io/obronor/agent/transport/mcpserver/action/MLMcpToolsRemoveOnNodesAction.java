/*
 * Declares the per-node remove action, identified by NAME and answered with an MLMcpToolsResponse
 * like the other tool actions; the private constructor makes INSTANCE its only object.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.core.action.ActionType;

/**
 * Removes tools from each node's MCP server.
 */
public class MLMcpToolsRemoveOnNodesAction extends ActionType<MLMcpToolsResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/remove/nodes";
    public static final MLMcpToolsRemoveOnNodesAction INSTANCE = new MLMcpToolsRemoveOnNodesAction();

    private MLMcpToolsRemoveOnNodesAction() {
        super(NAME);
    }
}
