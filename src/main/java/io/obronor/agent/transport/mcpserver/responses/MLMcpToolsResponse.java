/*
 * Holds one field name and a list of values and writes them as a single JSON object with that
 * field, so each MCP tool action can answer in the same shape.
 */
package io.obronor.agent.transport.mcpserver.responses;

import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a change to the MCP tools did, or the registered tools a list found: {"<field>": [...]}.
 */
public class MLMcpToolsResponse extends ActionResponse implements ToXContentObject {
    private final String field;
    private final List<?> values;

    public MLMcpToolsResponse(final String field, final List<?> values) {
        this.field = field;
        this.values = values;
    }

    /** The registered tools, as stored. */
    public static MLMcpToolsResponse tools(final List<McpToolRegisterInput> tools) {
        // Each tool becomes its toMap form, which leaves out any description, parameters or
        // attributes it lacks, for example
        // {"tools":[{"type":"SearchIndexTool","name":"SearchIndexTool"}]}.
        List<Map<String, Object>> maps = new ArrayList<>();
        tools.forEach(tool -> maps.add(tool.toMap()));
        return new MLMcpToolsResponse("tools", maps);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Map<String, String> params) throws IOException {
        return builder.startObject().field(field, values).endObject();
    }
}
