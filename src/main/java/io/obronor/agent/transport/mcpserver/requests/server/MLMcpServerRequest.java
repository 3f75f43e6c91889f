package io.obronor.agent.transport.mcpserver.requests.server;

import io.skylite.core.action.ActionRequest;

/**
 * One JSON-RPC message sent to the MCP server, as the text it arrived as.
 */
public class MLMcpServerRequest extends ActionRequest {
    private final String requestBody;

    public MLMcpServerRequest(final String requestBody) {
        this.requestBody = requestBody;
    }

    public String getRequestBody() {
        return requestBody;
    }
}
