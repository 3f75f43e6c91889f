package io.obronor.agent.transport.mcpserver.requests.register;

import io.skylite.core.common.Strings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tool served over MCP: the tool type it is made by, the name MCP clients call it by
 * (the type when none is given), a description, the fixed parameters the tool is made and run
 * with, and attributes such as its input schema.
 */
public record McpToolRegisterInput(String type, String name, String description, Map<String, Object> parameters,
                                   Map<String, Object> attributes) {

    /** Reads one tool of a request body; with a type required, a name alone is enough for an update. */
    @SuppressWarnings("unchecked")
    public static McpToolRegisterInput parse(final Map<String, Object> tool, final boolean typeRequired) {
        Object type = tool.get("type");
        Object name = tool.get("name") != null ? tool.get("name") : type;
        if ((typeRequired && !(type instanceof String)) || !(name instanceof String)) {
            throw new IllegalArgumentException("each tool needs a [" + (typeRequired ? "type" : "name") + "]: " + Strings.toJson(tool));
        }
        return new McpToolRegisterInput((String) type, (String) name, (String) tool.get("description"),
            tool.get("parameters") instanceof Map<?, ?> p ? (Map<String, Object>) p : null,
            tool.get("attributes") instanceof Map<?, ?> a ? (Map<String, Object>) a : null);
    }

    /** This tool with what the update gives in place of what it held. */
    public McpToolRegisterInput updatedWith(final McpToolRegisterInput update) {
        return new McpToolRegisterInput(type, name, update.description() != null ? update.description() : description,
            update.parameters() != null ? update.parameters() : parameters, update.attributes() != null ? update.attributes() : attributes);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type);
        out.put("name", name);
        if (description != null) {
            out.put("description", description);
        }
        if (parameters != null) {
            out.put("parameters", parameters);
        }
        if (attributes != null) {
            out.put("attributes", attributes);
        }
        return out;
    }
}
