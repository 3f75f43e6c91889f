/*
 * Parses the 'query' parameter as a JSON search body and runs it with the client against the index
 * named by 'index', answering the hits as text through the listener. The Factory holds the client
 * and content registry set by init and passes them to each tool it creates, so init must come
 * before create; a tool made earlier keeps what the factory held then. Parsing and searching both
 * report failures to the same listener instead of throwing.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.Map;

/**
 * Runs a search body given as JSON on an index and answers the hits, one JSON object a line.
 */
@ToolAnnotation(SearchIndexTool.TYPE)
public class SearchIndexTool implements Tool {

    public static final String TYPE = "SearchIndexTool";
    public static final String INDEX_PARAM = "index";
    public static final String QUERY_PARAM = "query";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to run a search: give 'index' and 'query', a "
        + "search request body as JSON such as {\"query\":{\"match_all\":{}},\"size\":5}. It returns the matching "
        + "documents, one per line.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    /**
     * Lets the parser recognise named query types, so a body holding, for example, a match or bool
     * query can be read into builders.
     */
    private final NamedXContentRegistry xContentRegistry;

    SearchIndexTool(final Client client, final NamedXContentRegistry xContentRegistry) {
        this.client = client;
        this.xContentRegistry = xContentRegistry;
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
        // Both 'index' and 'query' must be present; whether the query is a well-formed body is
        // only found out in run.
        return parameters != null && parameters.get(INDEX_PARAM) != null && parameters.get(QUERY_PARAM) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        SearchSourceBuilder source = new SearchSourceBuilder();
        // try-with-resources closes the parser whether or not parseXContent succeeds.
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
            .createParser(xContentRegistry, LoggingDeprecationHandler.INSTANCE, parameters.get(QUERY_PARAM))) {
            source.parseXContent(parser);
        } catch (Exception e) {
            // A body that does not parse, such as malformed JSON or an unknown key, ends the call
            // here with the parser's message, and no search is sent.
            listener.onFailure(new IllegalArgumentException("[" + QUERY_PARAM + "] is not a search body: " + e.getMessage(), e));
            return;
        }
        // The search runs asynchronously; its hits are formatted by VectorDBTool.formatHits, and a
        // search failure goes on to the caller's listener unchanged.
        client.search(new SearchRequest(parameters.get(INDEX_PARAM)).source(source), ActionListener.wrap(
            response -> listener.onResponse((T) VectorDBTool.formatHits(response.getHits().getHits())), listener::onFailure));
    }

    public static class Factory implements Tool.Factory<SearchIndexTool> {
        private Client client;
        private NamedXContentRegistry xContentRegistry;
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (SearchIndexTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        public void init(final Client client, final NamedXContentRegistry xContentRegistry) {
            this.client = client;
            this.xContentRegistry = xContentRegistry;
        }

        @Override
        public SearchIndexTool create(final Map<String, Object> params) {
            // Params are not read: the index and query come with each run, not with the tool.
            return new SearchIndexTool(client, xContentRegistry);
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
