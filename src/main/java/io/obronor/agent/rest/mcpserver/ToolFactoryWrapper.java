package io.obronor.agent.rest.mcpserver;

import io.skylite.ml.common.engine.tools.Tool;

import java.util.Map;

/**
 * Holds the merged tool factories, built-in and extension ones, as a component the transport
 * actions and the MCP server are handed.
 */
public class ToolFactoryWrapper {
    private final Map<String, Tool.Factory<?>> toolFactoriesMap;

    public ToolFactoryWrapper(final Map<String, Tool.Factory<?>> toolFactoriesMap) {
        this.toolFactoriesMap = toolFactoriesMap;
    }

    public Map<String, Tool.Factory<?>> getToolFactoriesMap() {
        return toolFactoriesMap;
    }
}
