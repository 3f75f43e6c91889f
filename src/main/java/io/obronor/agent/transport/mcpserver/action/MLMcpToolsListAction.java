/*
 * Declares the list action, identified by NAME and answered with an MLMcpToolsResponse; the
 * constructor is private, so INSTANCE is the only object of this type.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.core.action.ActionType;

/**
 * Lists the tools registered to serve over MCP.
 */
public class MLMcpToolsListAction extends ActionType<MLMcpToolsResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/list";
    public static final MLMcpToolsListAction INSTANCE = new MLMcpToolsListAction();

    private MLMcpToolsListAction() {
        super(NAME);
    }
}
