/* Stand-in for the host's ML library: the names of the ML system indices. */
package io.skylite.ml.common;

public final class CommonValue {
    public static final String ML_AGENT_INDEX = ".plugins-ml-agent";
    public static final String MCP_TOOLS_INDEX = ".plugins-ml-mcp-tools";

    private CommonValue() {}
}
