package io.obronor.agent.transport.mcpserver.requests.register;

import io.skylite.core.action.ActionRequest;

import java.util.List;

/**
 * Tools to register, or to update: the same tools are then applied on each node.
 */
public class MLMcpToolsRegisterRequest extends ActionRequest {
    private final List<McpToolRegisterInput> tools;

    public MLMcpToolsRegisterRequest(final List<McpToolRegisterInput> tools) {
        this.tools = tools;
    }

    public List<McpToolRegisterInput> getTools() {
        return tools;
    }
}
