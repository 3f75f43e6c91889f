/*
 * Builds a tab-separated table of indices with their document counts and mapped field counts. rows
 * does the work in two asynchronous steps: a get-index request finds the indices and their
 * mappings, then a single multi-search with one count-only search per index gets the totals, and
 * the two results are joined by position. run formats those rows for an agent, and ListIndexTool
 * reuses rows for its CSV form. The Factory singleton holds the client that init sets and create
 * passes to each tool.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.admin.indices.get.GetIndexRequest;
import io.skylite.core.action.search.MultiSearchRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.MappingMetadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.index.query.QueryBuilders;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the cluster's indices, or those named, with their document count and how many fields
 * they map, as a table.
 */
@ToolAnnotation(CatIndexTool.TYPE)
public class CatIndexTool implements Tool {

    public static final String TYPE = "CatIndexTool";
    public static final String INDEX_PARAM = "indices";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to see which indices the cluster holds and how many "
        + "documents each has. Optionally give 'indices', a comma-separated list of names; without it every index "
        + "except the system ones is listed.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;

    CatIndexTool(final Client client) {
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
        // Any non-null map passes, because 'indices' is optional.
        return parameters != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        rows(client, parameters.get(INDEX_PARAM), ActionListener.wrap(rows -> {
            // A header line, then one tab-separated line per index, for example "logs\t42\t7" for
            // 42 documents and 7 top-level fields.
            StringBuilder table = new StringBuilder("index\tdocs.count\tfields\n");
            for (Row row : rows) {
                table.append(row.index()).append('\t').append(row.documents()).append('\t').append(row.fields()).append('\n');
            }
            listener.onResponse((T) table.toString());
        }, e -> listener.onResponse((T) ("Could not list [" + parameters.get(INDEX_PARAM) + "]: " + e.getMessage()))));
    }

    /** One index: its name, how many documents it holds and how many fields it maps. */
    record Row(String index, long documents, int fields) {}

    /**
     * The indices named (comma-separated; a name that does not exist fails the call), or all of
     * them but the system indices, whose names start with a dot.
     */
    static void rows(final Client client, final String names, final ActionListener<List<Row>> listener) {
        // A null or blank list means every index.
        boolean all = names == null || names.isBlank();
        // Listing everything uses "*" with lenient open-index expansion; named indices use strict
        // expansion instead.
        GetIndexRequest request = new GetIndexRequest().indices(all ? "*" : names)
            .indicesOptions(all ? IndicesOptions.lenientExpandOpen() : IndicesOptions.strictExpand());
        client.admin().indices().getIndex(request, ActionListener.wrap(response -> {
            List<String> indices = new ArrayList<>();
            MultiSearchRequest counts = new MultiSearchRequest();
            // The mapping keys are the resolved index names. Dot-prefixed names are skipped only
            // when listing everything; a dot-prefixed index named explicitly is kept.
            for (String index : response.mappings().keySet()) {
                if (!all || !index.startsWith(".")) {
                    indices.add(index);
                    // Size 0 with exact total-hit tracking returns the full count and no
                    // documents.
                    counts.add(new SearchRequest(index).source(new SearchSourceBuilder().size(0).trackTotalHits(true)
                        .query(QueryBuilders.matchAllQuery())));
                }
            }
            // The indices list and the search requests were filled in the same order, and each
            // response is matched back by that position.
            client.multiSearch(counts, ActionListener.wrap(found -> {
                List<Row> rows = new ArrayList<>();
                for (int i = 0; i < indices.size(); i++) {
                    MappingMetadata mapping = response.mappings().get(indices.get(i));
                    // Only top-level entries under "properties" are counted, so an object field
                    // with sub-fields counts as one; a mapping with no "properties" map gives 0.
                    Object properties = mapping.sourceAsMap().get("properties");
                    rows.add(new Row(indices.get(i), found.getResponses()[i].getResponse().getHits().getTotalHits().value(),
                        properties instanceof Map<?, ?> fields ? fields.size() : 0));
                }
                listener.onResponse(rows);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    public static class Factory implements Tool.Factory<CatIndexTool> {
        /**
         * Set by init and handed unchanged to every tool that create builds.
         */
        private Client client;
        private static Factory INSTANCE;

        /**
         * The same lazy, lock-guarded singleton as the other tool factories, guarded by this
         * class's lock.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (CatIndexTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /** The node answers for the whole cluster, so the indices are read through the client alone. */
        public void init(final Client client, final ClusterService clusterService) {
            // The cluster service argument is accepted but not kept.
            this.client = client;
        }

        @Override
        public CatIndexTool create(final Map<String, Object> params) {
            // The tool's params are not read; every tool is the same apart from its client.
            return new CatIndexTool(client);
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
