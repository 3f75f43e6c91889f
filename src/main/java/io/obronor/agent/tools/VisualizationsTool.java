/*
 * Turns the question in 'input' into a query-string search over visualization titles, limited to
 * documents whose type is visualization, and writes the hits as a CSV of title and id. The Factory
 * fixes the index and hit count for each tool from its params, with DEFAULT_INDEX and DEFAULT_SIZE
 * filling in what is absent; the client comes from init, which must run before create. Results and
 * failures both go to the listener passed to run.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.index.query.QueryBuilders;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.Map;

/**
 * Finds saved visualizations whose title matches the question, in the index the dashboards keep
 * them in, and answers each one's title and id as CSV.
 */
@ToolAnnotation(VisualizationsTool.TYPE)
public class VisualizationsTool implements Tool {

    public static final String TYPE = "VisualizationTool";
    public static final String QUESTION_PARAM = "input";
    public static final String INDEX_FIELD = "index";
    public static final String SIZE_FIELD = "size";
    static final String DEFAULT_INDEX = ".dashboards";
    /**
     * Sent as the search size, so the CSV never has more rows than this.
     */
    static final int DEFAULT_SIZE = 3;

    private static final String DEFAULT_DESCRIPTION = "Use this tool to find saved visualizations relevant to a "
        + "question: give 'input', the words to look for in their titles. It returns the title and id of each.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    private final String index;
    private final int size;

    VisualizationsTool(final Client client, final String index, final int size) {
        this.client = client;
        this.index = index;
        this.size = size;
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
        // A blank question is refused, as it holds no title word to search for.
        return parameters != null && parameters.get(QUESTION_PARAM) != null && !parameters.get(QUESTION_PARAM).isBlank();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // Each word of the question is looked for in the title; any one of them matching is enough.
        StringBuilder titleWords = new StringBuilder();
        // Example: input " cpu  usage " is trimmed and split on runs of whitespace into cpu and
        // usage, giving the query string visualization.title:cpu visualization.title:usage once
        // the trailing space is trimmed.
        for (String word : parameters.get(QUESTION_PARAM).trim().split("\\s+")) {
            titleWords.append("visualization.title:").append(word).append(' ');
        }
        // lenientExpandOpen lets the search go through when the index does not exist, which then
        // comes back as no hits rather than a failure.
        SearchRequest search = new SearchRequest(index).indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(new SearchSourceBuilder().size(size).query(QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("type", "visualization"))
                .must(QueryBuilders.queryStringQuery(titleWords.toString().trim()))));
        client.search(search, ActionListener.wrap(response -> {
            SearchHit[] hits = response.getHits().getHits();
            // An empty result answers a fixed message instead of a CSV holding only its header.
            if (hits.length == 0) {
                listener.onResponse((T) "No Visualization found");
                return;
            }
            StringBuilder csv = new StringBuilder("Title,Id\n");
            for (SearchHit hit : hits) {
                // The title is read from the visualization object in the source; where that is not
                // a map, the title is null.
                Object visualization = hit.getSourceAsMap().get("visualization");
                Object title = visualization instanceof Map<?, ?> saved ? saved.get("title") : null;
                // Example: a hit with id abc and title CPU load adds the row CPU load,abc.
                csv.append(title).append(',').append(hit.getId()).append('\n');
            }
            listener.onResponse((T) csv.toString());
        }, listener::onFailure));
    }

    public static class Factory implements Tool.Factory<VisualizationsTool> {
        private Client client;
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (VisualizationsTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        public void init(final Client client) {
            this.client = client;
        }

        /** The index and how many to answer may be configured; a non-integer size is refused. */
        @Override
        public VisualizationsTool create(final Map<String, Object> params) {
            String index = VectorDBTool.str(params, INDEX_FIELD);
            Integer size = VectorDBTool.intOrNull(params, SIZE_FIELD);
            return new VisualizationsTool(client, index == null ? DEFAULT_INDEX : index, size == null ? DEFAULT_SIZE : size);
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
