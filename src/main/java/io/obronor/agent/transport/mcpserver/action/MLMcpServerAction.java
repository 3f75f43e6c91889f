/*
 * Declares the action type identified by NAME whose answer is an MLMcpServerResponse; the private
 * constructor leaves INSTANCE as its only object, so callers refer to that one.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.MLMcpServerResponse;
import io.skylite.core.action.ActionType;

/**
 * Hands one JSON-RPC message to the MCP server.
 */
public class MLMcpServerAction extends ActionType<MLMcpServerResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/mcp/server";
    public static final MLMcpServerAction INSTANCE = new MLMcpServerAction();

    private MLMcpServerAction() {
        super(NAME);
    }
}
