package io.obronor.agent.transport.mcpserver.requests.remove;

import io.skylite.core.action.ActionRequest;

import java.util.List;

/**
 * The names of the tools to stop serving over MCP.
 */
public class MLMcpToolsRemoveRequest extends ActionRequest {
    private final List<String> tools;

    public MLMcpToolsRemoveRequest(final List<String> tools) {
        this.tools = tools;
    }

    public List<String> getTools() {
        return tools;
    }
}
