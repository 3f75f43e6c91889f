package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.index.query.GraphTraversalQueryBuilder;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.search.TotalHits;
import io.skylite.core.index.query.QueryBuilders;

/**
 * Finds <b>every</b> document about a concept, rather than the most relevant handful.
 *
 * <p>The concept is expanded through the vocabulary's graph with
 * {@code GraphTraversalQueryBuilder}, and every document linked to a concept in that
 * set is counted.
 *
 * <h3>What it will not do</h3>
 * It will not claim more than it can support. Whether the count is the <i>whole</i>
 * answer depends on what fraction of the index is linked to the graph at all, so that
 * fraction is reported alongside it, and a capped listing is marked as a sample.
 */
@ToolAnnotation(ConceptSearchTool.TYPE)
public class ConceptSearchTool implements Tool {

    public static final String NAME = "FindByMeaning";
    public static final String TYPE = "ConceptSearchTool";
    public static final String VERSION = "v1.0";

    /** The index holding the documents. */
    public static final String INDEX_PARAM = "index";
    /** The concept's id, if already known. */
    public static final String CONCEPT_PARAM = "concept";
    /** A name to look up in the vocabulary, when the concept id is not known. */
    public static final String TERM_PARAM = "term";
    public static final String VOCABULARY_PARAM = "vocabulary";
    public static final String NODE_FIELD_PARAM = "node_field";
    public static final String RELATION_PARAM = "relation";
    /** Optional: a phrase to rank within the expanded set, instead of listing it in order. */
    public static final String QUERY_PARAM = "query";
    public static final String SAMPLE_PARAM = "sample";

    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to find every document about a subject, including documents that never use "
        + "the word. Give it an index, a vocabulary index holding a concept graph, and either a "
        + "concept id or a term to look up. It expands the concept through the graph and returns "
        + "every document linked to any concept in that set — not the top matches, all of them — "
        + "along with what share of the index is linked at all, which bounds the answer. Use it "
        + "when completeness matters more than ranking. Do not use it for ordinary keyword relevance.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;

    ConceptSearchTool(final Client client) {
        this.client = client;
    }

    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean validate(final Map<String, String> parameters) {
        // The index and vocabulary are both required, plus at least one of concept id or term.
        return !(parameters == null
            || blank(parameters.get(INDEX_PARAM))
            || blank(parameters.get(VOCABULARY_PARAM))
            || (blank(parameters.get(CONCEPT_PARAM)) && blank(parameters.get(TERM_PARAM))));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        String index = parameters.get(INDEX_PARAM);
        String vocabulary = parameters.get(VOCABULARY_PARAM);

        // The steps run in order: resolve the concept, search, then measure coverage. Coverage is
        // fetched only after the search succeeds. A failed search goes to onFailure, but a failed
        // coverage still answers, with coverage left null.
        concept(parameters, ActionListener.wrap(concept -> {
            // A null concept means the term matched no entry. It is answered as a result rather
            // than a failure, and worded so it is not read as zero documents.
            if (concept == null) {
                listener.onResponse((T) ("The vocabulary [" + vocabulary + "] has no concept called ["
                    + parameters.get(TERM_PARAM) + "], so nothing was searched for. "
                    + "This is not the same as finding nothing."));
                return;
            }

            SearchRequest search = search(index, vocabulary, concept, parameters);
            client.search(search, ActionListener.wrap(matches ->
                coverage(index, ActionListener.wrap(coverage -> {
                    try {
                        listener.onResponse((T) describe(matches, coverage, index, concept, parameters));
                    } catch (Exception e) {
                        listener.onFailure(e);
                    }
                }, e -> {
                    // Coverage is context, not the answer. Losing it must not lose the answer.
                    try {
                        listener.onResponse((T) describe(matches, null, index, concept, parameters));
                    } catch (Exception fatal) {
                        listener.onFailure(fatal);
                    }
                })), listener::onFailure));
        }, listener::onFailure));
    }

    SearchRequest search(
        final String index,
        final String vocabulary,
        final long concept,
        final Map<String, String> parameters
    ) {
        // The depth is unbounded (Integer.MAX_VALUE). Blank relation and node field fall back to
        // subclass_of and concept.
        GraphTraversalQueryBuilder expansion = new GraphTraversalQueryBuilder(
            value(parameters.get(RELATION_PARAM), DEFAULT_RELATION),
            concept,
            hops(parameters)
        ).graphIndex(vocabulary).nodeField(value(parameters.get(NODE_FIELD_PARAM), DEFAULT_NODE_FIELD));

        String query = parameters.get(QUERY_PARAM);
        // With trackTotalHits(true) the total is counted in full rather than reported as a lower
        // bound. size only caps how many hits come back to list.
        SearchSourceBuilder source = new SearchSourceBuilder()
            .size(sample(parameters))
            .trackTotalHits(true);
        if (blank(query)) {
            source.query(expansion);
        } else {
            // A filter, not a score: this is a set and the phrase only ranks within it.
            source.query(QueryBuilders.boolQuery()
                .filter(expansion)
                .should(QueryBuilders.queryStringQuery(query)));
        }

        // lenientExpandOpen keeps a missing or closed index from failing the request.
        return new SearchRequest(new String[]{ index })
            .indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(source);
    }

    /**
     * Resolve the concept to search: the given id, or else the first vocabulary entry
     * whose label or alternative label is the term. Answers {@code null} when the term
     * names no concept.
     */
    void concept(final Map<String, String> parameters, final ActionListener<Long> listener) {
        String given = parameters.get(CONCEPT_PARAM);
        // A given concept id wins over a term when both are present.
        if (!blank(given)) {
            try {
                // The id is trimmed before parsing. A non-numeric id becomes an
                // IllegalArgumentException that points the caller to the term parameter.
                listener.onResponse(Long.parseLong(given.trim()));
            } catch (NumberFormatException e) {
                listener.onFailure(new IllegalArgumentException(
                    "[" + CONCEPT_PARAM + "] must be a concept id; use [" + TERM_PARAM + "] for a name"));
            }
            return;
        }

        String term = parameters.get(TERM_PARAM);
        // These are term queries, so label and alt_labels must match the term exactly as stored.
        // With size 1, only the first matching entry is used when several share a name.
        SearchRequest lookup = new SearchRequest(new String[]{ parameters.get(VOCABULARY_PARAM) })
            .indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(new SearchSourceBuilder()
                .size(1)
                .query(QueryBuilders.boolQuery()
                    .should(QueryBuilders.termQuery("label", term))
                    .should(QueryBuilders.termQuery("alt_labels", term))
                    .minimumShouldMatch(1)));

        client.search(lookup, ActionListener.wrap(response -> {
            SearchHit[] hits = response.getHits().getHits();
            if (hits.length == 0) {
                listener.onResponse(null);
                return;
            }
            Object id = hits[0].getSourceAsMap().get("id");
            // A missing or non-numeric id field is answered as null, the same as no match.
            listener.onResponse(id instanceof Number number ? number.longValue() : null);
        }, listener::onFailure));
    }

    /**
     * How much of the index is linked to the graph at all.
     *
     * <p>A document that was never linked cannot match the expansion, so this has to be
     * reported with the count. If the linked count cannot be fetched it is given as
     * {@code -1}.
     */
    void coverage(final String index, final ActionListener<Coverage> listener) {
        // Both requests are count-only (size 0). If the total fails, the whole coverage fails. If
        // only the linked count fails, linked is reported as -1.
        SearchRequest total = new SearchRequest(new String[]{ index })
            .indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(new SearchSourceBuilder().size(0).trackTotalHits(true).query(QueryBuilders.matchAllQuery()));

        client.search(total, ActionListener.wrap(all -> {
            SearchRequest linked = new SearchRequest(new String[]{ index })
                .indicesOptions(IndicesOptions.lenientExpandOpen())
                .source(new SearchSourceBuilder().size(0).trackTotalHits(true)
                    .query(QueryBuilders.termQuery(COVERAGE_FIELD, true)));
            client.search(linked, ActionListener.wrap(some ->
                listener.onResponse(new Coverage(total(all), total(some))),
                e -> listener.onResponse(new Coverage(total(all), -1L))));
        }, listener::onFailure));
    }

    /**
     * Render the answer so it cannot be misread.
     *
     * <p>Three things travel together:
     * <ul>
     *   <li>the count is of <b>documents</b>, named, not of concepts;</li>
     *   <li>the direction of the expansion: it walks <b>upward</b> to the more general,
     *       so broader subjects are included and narrower ones are not;</li>
     *   <li>and a list capped at {@code sample} is never mistaken for <em>the list</em>.</li>
     * </ul>
     */
    String describe(
        final SearchResponse response,
        final Coverage coverage,
        final String index,
        final long concept,
        final Map<String, String> parameters
    ) {
        StringBuilder answer = new StringBuilder();
        TotalHits total = response.getHits().getTotalHits();
        SearchHit[] hits = response.getHits().getHits();

        // A null total means the count was not tracked. EQUAL_TO gives an exact count. Otherwise
        // the value is only a lower bound, so it is phrased as "More than".
        if (total == null) {
            answer.append("An unknown number of documents");
        } else if (total.relation() == TotalHits.Relation.EQUAL_TO) {
            answer.append(total.value()).append(total.value() == 1 ? " document is" : " documents are");
        } else {
            answer.append("More than ").append(total.value()).append(" documents are");
        }
        answer.append(" about concept ").append(concept)
            .append(" in [").append(index).append("]");
        if (!blank(parameters.get(QUERY_PARAM))) {
            answer.append(", ranked by [").append(parameters.get(QUERY_PARAM)).append("]");
        }
        answer.append(".\n");

        answer.append("This expanded [").append(value(parameters.get(RELATION_PARAM), DEFAULT_RELATION))
            .append("] from that concept UPWARDS to the more general — so documents about broader ")
            .append("subjects are included, and documents about narrower ones are NOT.\n");

        // A null coverage means the total-documents search failed. A negative share means only the
        // linked search failed, or the index holds no documents.
        if (coverage == null) {
            answer.append("The share of [").append(index)
                .append("] that is linked to any concept could not be determined,")
                .append(" so how much of the index this could ever have searched is unknown.\n");
        } else if (coverage.percent() < 0) {
            answer.append("How much of [").append(index)
                .append("] is linked to any concept is unknown.\n");
        } else {
            // For example, 250 linked of 1000 documents prints "(25.0%)".
            answer.append(String.format(Locale.ROOT,
                "%d of %d documents in [%s] are linked to any concept (%.1f%%). Documents that are not "
                    + "linked CANNOT be found this way at all, so this answer is complete over the linked "
                    + "share only.%n",
                coverage.linked(), coverage.documents(), index, coverage.percent()));
        }

        // This is also reached when sample is 0, since a size of 0 returns no hits even when the
        // count is positive.
        if (hits.length == 0) {
            return answer.append("There are no documents to list.\n").toString();
        }

        // Cap the listing, never the count, and say when the listing is only a sample.
        boolean whole = total != null
            && total.relation() == TotalHits.Relation.EQUAL_TO
            && total.value() <= hits.length;
        answer.append('\n').append(whole
            ? "These are all of them:"
            : "Listing " + hits.length + " of them as a sample. Do not describe this as the full set:")
            .append('\n');

        for (SearchHit hit : hits) {
            answer.append("- ").append(hit.getId());
            Map<String, Object> source = hit.getSourceAsMap();
            if (source != null && !source.isEmpty()) {
                answer.append(' ').append(source);
            }
            answer.append('\n');
        }
        return answer.toString();
    }

    private static long total(final SearchResponse response) {
        TotalHits hits = response.getHits().getTotalHits();
        // -1 stands for a total that was not tracked.
        return hits == null ? -1 : hits.value();
    }

    private static int hops(final Map<String, String> parameters) {
        // No depth limit: the relation is walked transitively.
        return Integer.MAX_VALUE;
    }

    /**
     * A missing or non-numeric value (including a blank one) gives 10. Otherwise the value is
     * clamped to 0..50, so "-5" gives 0 and "200" gives 50.
     */
    private static int sample(final Map<String, String> parameters) {
        String raw = parameters.get(SAMPLE_PARAM);
        if (raw == null) {
            return DEFAULT_SAMPLE;
        }
        try {
            return Math.max(0, Math.min(MAX_SAMPLE, Integer.parseInt(raw.trim())));
        } catch (NumberFormatException ignored) {
            return DEFAULT_SAMPLE;
        }
    }

    private static String value(final String given, final String fallback) {
        return blank(given) ? fallback : given.trim();
    }

    private static boolean blank(final String value) {
        return value == null || value.isBlank();
    }

    static final String DEFAULT_RELATION = "subclass_of";
    static final String DEFAULT_NODE_FIELD = "concept";
    /** The boolean field marking a document as linked to at least one concept. */
    static final String COVERAGE_FIELD = "linked";
    /** How many documents are listed by default, and at most. */
    static final int DEFAULT_SAMPLE = 10;
    static final int MAX_SAMPLE = 50;

    /**
     * @param documents total documents in the index
     * @param linked    documents that are linked to at least one concept, or {@code -1}
     *                  when that could not be determined
     */
    record Coverage(long documents, long linked) {
        double percent() {
            // Returns -1 when the linked count is unknown or the index is empty, which avoids
            // dividing by zero. For example, 250 linked of 1000 gives 25.0.
            return linked < 0 || documents <= 0 ? -1 : (linked * 100.0) / documents;
        }
    }

    public static class Factory implements Tool.Factory<ConceptSearchTool> {
        private Client client;
        private static Factory INSTANCE;

        public static Factory getInstance() {
            // Lazily created singleton. create passes along whatever client init last set, which
            // is null before init is called.
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (ConceptSearchTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        public void init(final Client client) {
            this.client = client;
        }

        @Override
        public ConceptSearchTool create(final Map<String, Object> params) {
            return new ConceptSearchTool(client);
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return VERSION;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(INDEX_PARAM, Map.of("type", "string", "description", "the index holding the documents"));
            properties.put(VOCABULARY_PARAM, Map.of("type", "string", "description", "the index holding the concept graph"));
            properties.put(TERM_PARAM, Map.of("type", "string", "description", "a name to look up in the vocabulary"));
            properties.put(CONCEPT_PARAM, Map.of("type", "string", "description", "the concept's id, if already known"));
            properties.put(RELATION_PARAM, Map.of("type", "string", "description", "the relation to walk, default subclass_of"));
            properties.put(NODE_FIELD_PARAM, Map.of("type", "string", "description", "the document field carrying concepts"));
            properties.put(QUERY_PARAM, Map.of("type", "string", "description", "a phrase to rank within the expanded set"));
            properties.put(SAMPLE_PARAM, Map.of("type", "string", "description", "how many documents to list, at most " + MAX_SAMPLE));

            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of(
                "type", "object",
                "properties", properties,
                "required", List.of(INDEX_PARAM, VOCABULARY_PARAM)
            ));
            // Only index and vocabulary are listed as required. The concept-or-term rule is
            // enforced by validate, not by this schema.
            schema.put("strict", false);
            return schema;
        }
    }
}
