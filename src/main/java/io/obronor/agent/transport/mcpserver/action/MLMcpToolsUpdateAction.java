/*
 * Declares the update action, identified by NAME and answered with an MLMcpToolsResponse; because
 * the constructor is private, INSTANCE is the only object of this type.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.core.action.ActionType;

/**
 * Updates registered MCP tools and stores the change.
 */
public class MLMcpToolsUpdateAction extends ActionType<MLMcpToolsResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/update";
    public static final MLMcpToolsUpdateAction INSTANCE = new MLMcpToolsUpdateAction();

    private MLMcpToolsUpdateAction() {
        super(NAME);
    }
}
