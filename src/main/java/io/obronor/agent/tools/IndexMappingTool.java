/*
 * Answers the mappings of named indices as text for an agent. run sends one get-index request with
 * strict options for the 'index' parameter. For each index in the response it writes the name,
 * then its mapping source as JSON. Errors become answer text rather than a failure, and the
 * Factory singleton holds the client that init sets.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.admin.indices.get.GetIndexRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.common.Strings;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.Map;

/**
 * Answers the mapping of each index named, as JSON.
 */
@ToolAnnotation(IndexMappingTool.TYPE)
public class IndexMappingTool implements Tool {

    public static final String TYPE = "IndexMappingTool";
    public static final String INDEX_PARAM = "index";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to see how an index's fields are mapped: give "
        + "'index', one name or a comma-separated list, and it returns each index's mapping.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;

    IndexMappingTool(final Client client) {
        this.client = client;
    }

    public String getType() { return TYPE; }
    public String getVersion() { return null; }
    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public String getDescription() { return description; }
    @Override public void setDescription(String description) { this.description = description; }
    @Override public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    @Override
    public boolean validate(final Map<String, String> parameters) {
        // 'index' must be present and not blank, because, unlike CatIndexTool, this tool cannot
        // fall back to listing every index.
        return parameters != null && parameters.get(INDEX_PARAM) != null && !parameters.get(INDEX_PARAM).isBlank();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        String names = parameters.get(INDEX_PARAM);
        // Strict expansion is used, so the request does not silently pass over a name it cannot
        // resolve.
        GetIndexRequest request = new GetIndexRequest().indices(names).indicesOptions(IndicesOptions.strictExpand());
        client.admin().indices().getIndex(request, ActionListener.wrap(response -> {
            StringBuilder answer = new StringBuilder();
            // Each index adds a block such as "index: logs\nmappings: {...}" followed by a blank
            // line, in the order the response's map yields them.
            response.mappings().forEach((index, mapping) -> answer.append("index: ").append(index).append("\nmappings: ")
                .append(Strings.toJson(mapping.sourceAsMap())).append("\n\n"));
            listener.onResponse((T) answer.toString());
        }, e -> listener.onResponse((T) ("Could not read the mapping of [" + names + "]: " + e.getMessage()))));
    }

    public static class Factory implements Tool.Factory<IndexMappingTool> {
        private Client client;
        /**
         * One factory is shared, created on first getInstance under the class lock with a second
         * check inside.
         */
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (IndexMappingTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Must run before create, or the tools get a null client.
         */
        public void init(final Client client) {
            this.client = client;
        }

        @Override
        public IndexMappingTool create(final Map<String, Object> params) {
            // The params are not read; only the client matters.
            return new IndexMappingTool(client);
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
