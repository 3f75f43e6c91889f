/* Stand-in for the host's ML library: an agent definition, as stored and as registered. */
package io.skylite.ml.common.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record MLAgent(String name, String type, String description, List<MLToolSpec> tools,
                      Map<String, String> parameters, MLMemorySpec memory) {

    /** The agent types there are. */
    public static final List<String> TYPES = List.of("flow", "conversational_flow");

    /** Reads a definition; a missing name or an unknown type is refused. */
    @SuppressWarnings("unchecked")
    public static MLAgent parse(Map<String, Object> map) {
        if (!(map.get("name") instanceof String name) || name.isBlank()) {
            throw new IllegalArgumentException("an agent needs a [name]");
        }
        if (!TYPES.contains(map.get("type"))) {
            throw new IllegalArgumentException("an agent needs a [type], one of " + TYPES + ", not [" + map.get("type") + "]");
        }
        List<MLToolSpec> tools = new ArrayList<>();
        for (Object tool : map.get("tools") instanceof List<?> list ? list : List.of()) {
            Map<String, Object> spec = (Map<String, Object>) tool;
            if (!(spec.get("type") instanceof String toolType)) {
                throw new IllegalArgumentException("each tool of an agent needs a [type]");
            }
            tools.add(new MLToolSpec(toolType, (String) spec.get("name"), (String) spec.get("description"), strings(spec.get("parameters"))));
        }
        MLMemorySpec memory = map.get("memory") instanceof Map<?, ?> m ? new MLMemorySpec(String.valueOf(m.get("type"))) : null;
        return new MLAgent(name, (String) map.get("type"), (String) map.get("description"), tools, strings(map.get("parameters")), memory);
    }

    /** Values of a JSON object as text, as tools take them. */
    static Map<String, String> strings(Object value) {
        Map<String, String> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof String s ? s : io.skylite.core.common.Strings.toJson(v)));
        }
        return out;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        out.put("type", type);
        if (description != null) {
            out.put("description", description);
        }
        List<Map<String, Object>> specs = new ArrayList<>();
        for (MLToolSpec tool : tools) {
            Map<String, Object> spec = new LinkedHashMap<>();
            spec.put("type", tool.type());
            if (tool.name() != null) {
                spec.put("name", tool.name());
            }
            if (tool.description() != null) {
                spec.put("description", tool.description());
            }
            spec.put("parameters", tool.parameters());
            specs.add(spec);
        }
        out.put("tools", specs);
        out.put("parameters", parameters);
        if (memory != null) {
            out.put("memory", Map.of("type", memory.type()));
        }
        return out;
    }
}
