/*
 * Declares the remove action, identified by NAME and answered with an MLMcpToolsResponse; the
 * private constructor makes INSTANCE the only object of this type.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.core.action.ActionType;

/**
 * Removes registered MCP tools from the store.
 */
public class MLMcpToolsRemoveAction extends ActionType<MLMcpToolsResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/remove";
    public static final MLMcpToolsRemoveAction INSTANCE = new MLMcpToolsRemoveAction();

    private MLMcpToolsRemoveAction() {
        super(NAME);
    }
}
