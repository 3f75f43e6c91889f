package io.obronor.agent.transport.mcpserver.responses;

import io.skylite.core.action.ActionResponse;

/**
 * The MCP server's JSON-RPC answer as text; null for a message that gets none, such as a
 * notification.
 */
public class MLMcpServerResponse extends ActionResponse {
    private final String mcpResponse;

    public MLMcpServerResponse(final String mcpResponse) {
        this.mcpResponse = mcpResponse;
    }

    public String getMcpResponse() {
        return mcpResponse;
    }
}
