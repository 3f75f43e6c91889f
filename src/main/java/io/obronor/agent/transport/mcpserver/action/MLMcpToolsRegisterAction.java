/*
 * Declares the register action, identified by NAME and answered with an MLMcpToolsResponse;
 * because the constructor is private, INSTANCE is the only object of this type.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.core.action.ActionType;

/**
 * Registers tools to serve over MCP and stores them.
 */
public class MLMcpToolsRegisterAction extends ActionType<MLMcpToolsResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/register";
    public static final MLMcpToolsRegisterAction INSTANCE = new MLMcpToolsRegisterAction();

    private MLMcpToolsRegisterAction() {
        super(NAME);
    }
}
