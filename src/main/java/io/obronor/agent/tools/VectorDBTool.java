/*
 * Runs a semantic vector search for an agent and returns the hits as text. `retrieve` resolves
 * each setting from the call's parameters first and from the constructor's config second. It then
 * checks index, model id, embedding field and query text, and wraps a hand-built "semantic" JSON
 * clause in a search request. It sends the request through the client asynchronously and hands the
 * formatted hits to the listener. `Factory` is a lazily created shared instance that must receive
 * a client through `init` before `create`, which maps a config map onto the constructor via
 * `build`.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionListenerHelper;
import io.skylite.core.client.Client;
import io.skylite.core.common.Strings;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import io.skylite.core.index.query.QueryBuilders;

/**
 * A retrieval tool that runs a semantic (vector) search against a knn_vector
 * index using the agent input as query text.
 *
 * <p>Per-invocation parameters (resolved in {@code retrieve} / {@code run}):</p>
 * <ul>
 *   <li>{@code query_text} / {@code input} -- REQUIRED. The natural-language query text.</li>
 *   <li>{@code index}            -- REQUIRED. The index to search.</li>
 *   <li>{@code model_id} / {@code embedding_model_id} -- REQUIRED. The model the query is vectorized with.</li>
 *   <li>{@code embedding_field}  -- REQUIRED. The field holding the embedding.</li>
 *   <li>{@code k} / {@code doc_size} -- optional. The number of documents to return.</li>
 *   <li>{@code provider}         -- OPTIONAL</li>
 *   <li>{@code source_fields}  -- Can specify specific fields to include into the source.</li>
 *   <li>{@code filter}           -- optional JSON filter object.</li>
 * </ul>
 *
 * <p>Any parameter also falls back to its configured default. If a required
 * parameter is missing the listener is failed with an
 * {@link IllegalArgumentException}.</p>
 */
@ToolAnnotation(VectorDBTool.TYPE)
public class VectorDBTool implements Tool {

    private static final Logger log = LogManager.getLogger(VectorDBTool.class);
    public static final String TYPE = "VectorDBTool";

    /** A mandatory field for the name of the index to search. */
    public static final String INDEX_FIELD = "index";
    /** A field representing the id of the model used to embed the query text. */
    public static final String MODEL_ID_FIELD = "model_id";
    public static final String EMBEDDING_MODEL_ID_FIELD = "embedding_model_id";
    /** A field representing the embedding provider. */
    public static final String PROVIDER_FIELD = "provider";
    /** The field in the vector index that contains the embedding. */
    public static final String EMBEDDING_FIELD_FIELD = "embedding_field";
    /** The maximum number of results to return. */
    public static final String K_FIELD = "k";
    /** Alternative key for {@link #K_FIELD}. */
    public static final String DOC_SIZE_FIELD = "doc_size";
    /** Fields to include in the returned source, as a JSON array or comma-delimited list. */
    public static final String SOURCE_FIELDS_FIELD = "source_fields";
    /** A JSON filter object passed along with the semantic query. */
    public static final String FILTER_FIELD = "filter";

    /** Agent-input query text. */
    public static final String QUERY_TEXT_FIELD = "query_text";
    /** Accepted flat agent-input key used as an alternative to the query text. */
    public static final String INPUT_FIELD = "input";

    /**
     * Used by `resolveK` only when neither the call parameters nor the config give a k, and the
     * resolved k also becomes the search page size.
     */
    public static final int DEFAULT_K = 10;

    /**
     * Returned by the factory as the default description and used as each new instance's
     * description until `setDescription` replaces it.
     */
    static final String DEFAULT_DESCRIPTION =
            "Use this tool to search a knn_vector index by MEANING. Provide "
                    + "'query_text' (a natural-language question) and the tool runs a semantic "
                    + "search, returning the most semantically similar documents. Configure it "
                    + "with 'index', 'embedding_field' and 'model_id' (and optionally 'provider').";

    /**
     * Name and description are per-instance and mutable through the setters, starting from `TYPE`
     * and `DEFAULT_DESCRIPTION`.
     */
    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    private final Client client;
    /**
     * Config-level defaults, any of which may be null; on each call a non-blank parameter under
     * the matching key overrides them.
     */
    private final String index;
    private final String modelId;
    private final String provider;
    private final String embeddingField;
    /**
     * Nullable so that "not configured" can fall through to `DEFAULT_K` in `resolveK`.
     */
    private final Integer k;
    /**
     * Kept as the raw string and parsed by `parseSourceFields` only when a search is built, so a
     * malformed value fails a call rather than construction.
     */
    private final String sourceFields;
    /**
     * Raw JSON text, parsed into a map on every call inside `buildSemanticQueryJson`.
     */
    private final String filter;

    public VectorDBTool(
            final Client client,
            final String index,
            final String modelId,
            final String provider,
            final String embeddingField,
            final Integer k,
            final String sourceFields,
            final String filter
    ) {
        this.client = client;
        this.index = index;
        this.modelId = modelId;
        this.provider = provider;
        this.embeddingField = embeddingField;
        this.k = k;
        this.sourceFields = sourceFields;
        this.filter = filter;
        // Attributes are not a constructor argument, so every instance starts with an empty
        // mutable map.
        this.attributes = new HashMap<>();
    }

    @Override
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // Adapts the caller's typed listener to the String listener of `retrieve`; the cast to T
        // is unchecked and the delivered value is the String built by `formatHits`.
        retrieve(
                parameters,
                ActionListenerHelper.wrap(
                        value ->
                                listener.onResponse((T) value),
                        listener::onFailure
                )
        );
    }

    void retrieve(
            final Map<String, String> parameters,
            final ActionListener<String> listener
    ) {
        try {
            // A null map is treated as empty so the lookups below cannot throw and every setting
            // falls back to its config value.
            Map<String, String> params = (parameters == null) ? Map.of() : parameters;

            // Resolution order: agent-input parameters take precedence over config defaults.
            String resolvedIndex = resolve(params, index, INDEX_FIELD);
            // The `model_id` key is looked up before `embedding_model_id`, and the first non-blank
            // value wins.
            String resolvedModelId = resolve(params, modelId, MODEL_ID_FIELD, EMBEDDING_MODEL_ID_FIELD);
            String resolvedProvider = resolve(params, provider, PROVIDER_FIELD);
            String resolvedField = resolve(params, embeddingField, EMBEDDING_FIELD_FIELD);
            // A non-integer k or doc_size throws `IllegalArgumentException` here, which the outer
            // catch turns into a listener failure.
            int resolvedK = resolveK(params, k);
            String resolvedSourceFields = resolve(params, sourceFields, SOURCE_FIELDS_FIELD);
            // Provider and filter are optional, so they are resolved but never checked; blank or
            // null simply leaves them out of the query.
            String resolvedFilter = resolve(params, filter, FILTER_FIELD);

            // Query input text
            String queryText = resolveQueryText(params);

            // Checks run in the order index, model id, embedding field, query text, and each one
            // returns after failing the listener, so a caller sees only the first missing value.
            if (resolvedIndex == null || resolvedIndex.isBlank()) {
                listener.onFailure(
                        new IllegalArgumentException(
                                "VectorDBTool requires an '" + INDEX_FIELD + "' parameter"
                        )
                );
                return;
            }

            if (resolvedModelId == null || resolvedModelId.isBlank()) {
                listener.onFailure(
                        new IllegalArgumentException(
                                "VectorDBTool requires a '" + MODEL_ID_FIELD + "' " +
                                        "(or '" + EMBEDDING_MODEL_ID_FIELD + "') parameter"
                        )
                );
                return;
            }

            if (resolvedField == null || resolvedField.isBlank()) {
                listener.onFailure(
                        new IllegalArgumentException(
                                "VectorDBTool requires an '" + EMBEDDING_FIELD_FIELD + "' parameter"
                        )
                );
                return;
            }

            if (queryText == null || queryText.isBlank()) {
                listener.onFailure(
                        new IllegalArgumentException(
                                "VectorDBTool requires a non-empty '"
                                        + QUERY_TEXT_FIELD + "' (or '" + INPUT_FIELD + "')"
                        )
                );
                return;
            }

            // Format the request using the parameters
            SearchRequest searchRequest = buildSemanticSearchRequest(
                    resolvedIndex,
                    resolvedField,
                    queryText,
                    resolvedModelId,
                    resolvedProvider,
                    resolvedK,
                    resolvedSourceFields,
                    resolvedFilter
            );

            // Run the search and format the hits for the agent
            client.search(
                    searchRequest,
                    ActionListenerHelper.wrap(
                            response -> {
                                // No hits is still a success: `formatHits` yields an empty string
                                // rather than a failure.
                                SearchHit[] hits = response.getHits().getHits();
                                listener.onResponse(formatHits(hits));
                            },
                            failure -> {
                                // The resolved index is logged so the failing target is visible
                                // even when the value came from call parameters.
                                log.error("VectorDBTool failed to run semantic search on index " + resolvedIndex, failure);
                                listener.onFailure(failure);
                            }
                    )
            );

        } catch (Exception e) {
            // Catches synchronous failures raised before the search is sent, such as a bad k,
            // filter JSON that cannot be read, or a malformed source_fields array.
            log.error("VectorDBTool failed", e);
            listener.onFailure(e);
        }
    }

    static SearchRequest buildSemanticSearchRequest(
            final String index,
            final String embeddingField,
            final String queryText,
            final String modelId,
            final String provider,
            final int k,
            final String sourceFields,
            final String filter
    ) throws IOException {
        // Build the query format for semantic queries.
        String semanticQueryJson = buildSemanticQueryJson(
                embeddingField, queryText, modelId, provider, k, filter);

        // The same k is written both into the semantic clause and as the page size, so with k=5
        // the query asks for 5 neighbours and at most 5 hits come back.
        SearchSourceBuilder source = new SearchSourceBuilder()
                .query(QueryBuilders.wrapperQuery(semanticQueryJson))
                .size(k);

        // Null when no fields are given, in which case `fetchSource` is skipped and hits carry
        // their full source; excludes are always passed as null.
        String[] includes = parseSourceFields(sourceFields);
        if (includes != null && includes.length > 0) {
            source.fetchSource(includes, null);
        }

        // Exactly one index is searched per request.
        return new SearchRequest()
                .source(source)
                .indices(new String[] { index });
    }

    /**
     * Build the body for semantic queries.
     * "semantic": {
     *   "embedding_field": {
     *     "query_text": "...",
     *     "model_id": "...",
     *     ["provider": "..."],
     *     "k": 10,
     *     "filter": { "job": "Engineer" }
     *   }
     * }
     */
    static String buildSemanticQueryJson(
            final String embeddingField,
            final String queryText,
            final String modelId,
            final String provider,
            final int k,
            final String filter
    ) throws IOException {
        XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder();
        builder.startObject();

        builder.startObject("semantic");
        // The embedding field name itself becomes the object key under "semantic", e.g.
        // "semantic": {"body_vec": {...}}.
        builder.startObject(embeddingField);

        builder.field("query_text", queryText);
        builder.field("model_id", modelId);
        if (provider != null && !provider.isBlank()) {
            // The provider key is omitted entirely when it is null or blank, instead of being
            // written as an empty value.
            builder.field(PROVIDER_FIELD, provider);
        }
        builder.field(K_FIELD, k);
        if (filter != null && !filter.isBlank()) {
            // Parsed into a map so the filter is written as a nested JSON object rather than as an
            // escaped string.
            Map<String, Object> filterMap = (Map<String, Object>) Strings.fromJson(filter, Map.class);
            builder.field(FILTER_FIELD, filterMap);
        }

        builder.endObject();
        builder.endObject();

        builder.endObject();
        // The returned text is the whole query object that `buildSemanticSearchRequest` passes to
        // `wrapperQuery`.
        return builder.toString();
    }

    /** Serialize each hit as a JSON object into a single context string, one hit per line. */
    static String formatHits(final SearchHit[] hits) throws IOException {
        // Null and empty inputs both give an empty string, never null.
        if (hits == null || hits.length == 0) return "";
        StringBuilder contextBuilder = new StringBuilder();

        for (SearchHit hit : hits) {
            // A fresh builder per hit makes each line a self-contained JSON object; two hits give
            // "{...}\n{...}\n", with a newline after the last one too.
            XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder();
            builder.startObject();

            builder.field("_index", hit.getIndex());
            builder.field("_id", hit.getId());
            builder.field("_score", hit.getScore());
            // The source map already reflects any `fetchSource` includes applied when the request
            // was built.
            builder.field("_source", hit.getSourceAsMap());

            builder.endObject();
            contextBuilder.append(builder.toString()).append("\n");
        }
        return contextBuilder.toString();
    }

    /**
     * Accepts either a JSON array or a comma list; for example ["title", " body "] and "title,
     * ,body" both give [title, body].
     */
    private static String[] parseSourceFields(final String sourceFields) {
        if (sourceFields == null || sourceFields.isBlank()) return null;

        String trimmed = sourceFields.trim();
        List<String> fields = new ArrayList<>();
        // JSON array of field names
        if (trimmed.startsWith("[")) {
            List<Object> parsed = (List<Object>) Strings.fromJson(trimmed, List.class);
            for (Object o : parsed) {
                // Null and blank array elements are dropped, and non-string elements are converted
                // with `toString`.
                if (o == null || o.toString().isBlank()) continue;
                fields.add(o.toString().trim());
            }
        } else {
            // Comma-delimited fields
            for (String f : trimmed.split(",")) {
                if (f.isBlank()) continue;
                fields.add(f.trim());
            }
        }
        // Returns null rather than an empty array, so the caller's length check and the
        // no-filtering path stay together.
        return fields.isEmpty() ? null : fields.toArray(new String[0]);
    }

    /**
     * Keys are tried in order and blank values count as absent. For example, {model_id: " ",
     * embedding_model_id: "m1"} resolves to "m1". The config value is returned unchecked, even if
     * null.
     */
    static String resolve(
            final Map<String, String> params,
            final String configValue,
            final String... keys
    ) {
        for (String key : keys) {
            String v = params.get(key);
            if (v != null && !v.isBlank()) return v;
        }
        return configValue;
    }

    static int resolveK(final Map<String, String> params, final Integer configK) {
        // Passing a null config means only call parameters are read here, with k taking precedence
        // over doc_size; " 5 " parses to 5 after trimming.
        String v = resolve(params, null, K_FIELD, DOC_SIZE_FIELD);
        if (v != null) {
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "VectorDBTool '" + K_FIELD + "' must be an integer, got: " + v
                );
            }
        }
        // Order of precedence is parameter, then config, then `DEFAULT_K`, which is 10.
        return (configK != null) ? configK : DEFAULT_K;
    }

    /** Query text lookup from agent input. */
    static String resolveQueryText(final Map<String, String> params) {
        // `query_text` is preferred over `input` when both are non-blank.
        return resolve(params, null, QUERY_TEXT_FIELD, INPUT_FIELD);
    }

    // ------------------------------------------------------------------
    //                      general methods
    // ------------------------------------------------------------------

    public String getType() { return TYPE; }
    public String getVersion() { return null; }

    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }

    @Override public String getDescription() { return description; }
    @Override public void setDescription(String description) { this.description = description; }

    @Override public Map<String, Object> getAttributes() { return attributes; }
    /**
     * Replaces the map reference outright rather than copying entries into the existing map.
     */
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    /** Valid if the parameters contain a non-blank query text. */
    @Override
    public boolean validate(final Map<String, String> parameters) {
        // Only the query text is checked, so validation can pass while `retrieve` still fails for
        // a missing index, model id or embedding field.
        if (parameters == null || parameters.isEmpty()) return false;
        return resolveQueryText(parameters) != null;
    }

    public Client getClient() { return client; }

    // ------------------------------------------------------------------
    //                                factory
    // ------------------------------------------------------------------

    public static class Factory implements Tool.Factory<VectorDBTool> {

        /**
         * Set only through `init`; `create` called before `init` builds tools holding a null
         * client.
         */
        private Client client;

        private static VectorDBTool.Factory INSTANCE;

        /**
         * Created once on first use; the second null check inside the lock stops two racing
         * threads from each creating an instance.
         */
        public static VectorDBTool.Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (VectorDBTool.class) {
                if (INSTANCE != null) {
                    return INSTANCE;
                }
                INSTANCE = new VectorDBTool.Factory();
                return INSTANCE;
            }
        }

        /**
         * Calling `init` again affects only tools created afterwards, since each tool keeps the
         * client it was built with.
         */
        public void init(final Client client) { this.client = client; }

        @Override
        public VectorDBTool create(final Map<String, Object> params) { return build(client, params); }

        @Override
        public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }

        @Override
        public String getDefaultType() { return TYPE; }

        @Override
        public String getDefaultVersion() { return null; }
    }

    /**
     * Unlike `resolve`, the fallback to `embedding_model_id` happens only when `model_id` is
     * absent (null); an empty or blank `model_id` value is kept. For k, blank does fall back to
     * doc_size, because `intOrNull` treats blank as null.
     */
    static VectorDBTool build(final Client client, final Map<String,Object> params) {
        String index = str(params, INDEX_FIELD);
        String modelId = str(params, MODEL_ID_FIELD);
        if (modelId == null) modelId = str(params, EMBEDDING_MODEL_ID_FIELD);
        String provider = str(params, PROVIDER_FIELD);
        String embeddingField = str(params, EMBEDDING_FIELD_FIELD);
        // A non-integer value throws `IllegalArgumentException` out of `build`, and so out of the
        // factory's `create`.
        Integer k = intOrNull(params, K_FIELD);
        if (k == null) k = intOrNull(params, DOC_SIZE_FIELD);
        String sourceFields = str(params, SOURCE_FIELDS_FIELD);
        String filter = str(params, FILTER_FIELD);
        return new VectorDBTool(client, index, modelId, provider, embeddingField, k, sourceFields, filter);
    }

    /**
     * Non-string config values are converted with `toString`, so an Integer 5 becomes "5".
     */
    static String str(Map<String, Object> params, String key) {
        if (params == null) return null;
        Object v = params.get(key);
        return (v == null) ? null : v.toString();
    }

    /**
     * For example, "20" gives 20, " " gives null, and "ten" throws with the offending key named in
     * the message.
     */
    static Integer intOrNull(Map<String,Object> params, String key) {
        String v = str(params, key);
        if (v == null || v.isBlank()) return null;
        try { return Integer.parseInt(v.trim()); }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "VectorDBTool '" + key + "' must be an integer, got: " + v
            );
        }
    }
}
