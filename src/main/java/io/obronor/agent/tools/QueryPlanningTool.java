/*
 * Turns a natural-language question about an index into a search query by asking a remote model.
 * run resolves the index, model id and question from the call parameters, falling back to the
 * constructor values. It then fetches the index mapping, and optionally one sample document,
 * before plan builds the prompts and sends a prediction request. The first JSON object in the
 * model's reply is kept only if it parses as a search body; otherwise the configured fallback
 * query or match_all is used. The result is JSON with query and used_fallback keys. The Factory
 * singleton holds the client and registry set by init and builds tools from configuration maps.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionListenerHelper;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.admin.indices.get.GetIndexRequest;
import io.skylite.core.action.admin.indices.get.GetIndexResponse;
import io.skylite.core.action.clustermanager.ClusterManagerNodeRequest;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.MappingMetadata;
import io.skylite.core.common.Strings;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.FunctionName;
import io.skylite.ml.common.dataset.remote.RemoteInferenceInputDataSet;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import io.skylite.ml.common.engine.tools.WithModelTool;
import io.skylite.ml.common.input.MLInput;
import io.skylite.ml.common.output.model.ModelTensorOutput;
import io.skylite.ml.common.output.model.ModelTensors;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskAction;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ToolAnnotation(QueryPlanningTool.TYPE)
public class QueryPlanningTool implements WithModelTool {

    private static final Logger log = LogManager.getLogger(QueryPlanningTool.class);
    /**
     * Serves as the annotation value, the default tool name and the value returned by getType and
     * Factory.getDefaultType.
     */
    public static final String TYPE = "QueryPlanningTool";

    /**
     * These keys are read both from per-call run parameters and from Factory.create configuration;
     * at call time a non-blank index or model_id overrides the constructor value.
     */
    public static final String INDEX_FIELD = "index";
    public static final String MODEL_ID_FIELD = "model_id";
    public static final String INCLUDE_SAMPLE_DOC_FIELD = "include_sample_doc";
    public static final String FALLBACK_QUERY_FIELD = "fallback_query";
    public static final String QUESTION_FIELD = "question";
    public static final String INPUT_FIELD = "input";

    /**
     * Keys of the JSON object that buildResult returns to the listener.
     */
    public static final String RESULT_QUERY_FIELD = "query";
    public static final String RESULT_USED_FALLBACK_FIELD = "used_fallback";

    /**
     * Keys written into the model parameters by buildPredictionRequest; they replace any
     * same-named keys the caller passed.
     */
    public static final String SYSTEM_PROMPT_FIELD = "system_prompt";
    public static final String USER_PROMPT_FIELD = "user_prompt";
    public static final String PROMPT_FIELD = "prompt";

    /**
     * Key that extractGeneratedText looks up in the first tensor's data map.
     */
    private static final String RESPONSE_FIELD = "response";
    /**
     * Per-field limit for sample-document values: a 300-char value becomes "[truncated]" plus its
     * first 250 chars, 261 chars in all.
     */
    private static final int MAX_SAMPLE_FIELD_CHARS = 250;
    private static final String TRUNC_PREFIX = "[truncated]";

    /**
     * Returned by getDescription until setDescription replaces it, and by
     * Factory.getDefaultDescription.
     */
    static final String DEFAULT_DESCRIPTION =
            "Translate a natural-language question about an index into a Obronor search " +
            "query (query DSL). Provide 'question' (the plain-language request); the tool reads " +
            "the index mapping and asks the configured model to write a runnable query, " +
            "returning {\"query\":<dsl>,\"used_fallback\":<bool>}.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    /**
     * client and xContentRegistry come from the Factory; modelId and index may be null, in which
     * case each call must supply them.
     */
    private final Client client;
    private final NamedXContentRegistry xContentRegistry;
    private final String modelId;
    private final String index;
    private final boolean includeSampleDoc;
    private final String fallbackQuery;

    public QueryPlanningTool(final Client client,
                             final NamedXContentRegistry xContentRegistry,
                             final String modelId,
                             final String index,
                             final boolean includeSampleDoc,
                             final String fallbackQuery) {
        this.client = client;
        this.xContentRegistry = xContentRegistry;
        this.modelId = modelId;
        this.index = index;
        this.includeSampleDoc = includeSampleDoc;
        this.fallbackQuery = fallbackQuery;
        this.attributes = new HashMap<>();
    }

    @Override
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        try {
            // A null map is treated as empty so the lookups below do not throw; the missing
            // question is then reported below.
            final Map<String, String> params = parameters == null ? Map.of() : parameters;
            // Blank call values count as absent, so an index of "  " falls back to the
            // constructor's index.
            final String resolvedIndex = firstNonBlank(params.get(INDEX_FIELD), index);
            final String resolvedModelId = firstNonBlank(params.get(MODEL_ID_FIELD), modelId);
            final String question = firstNonBlank(params.get(QUESTION_FIELD), params.get(INPUT_FIELD));
            // The presence of the key decides, not its value: an empty or null value parses as
            // false and overrides a true default.
            final boolean sampleDocEnabled = params.containsKey(INCLUDE_SAMPLE_DOC_FIELD)
                    ? Boolean.parseBoolean(params.get(INCLUDE_SAMPLE_DOC_FIELD))
                    : includeSampleDoc;

            // Each missing value is reported to the listener, and the method returns before any
            // cluster or model call is made.
            if (resolvedIndex == null) {
                listener.onFailure(new IllegalArgumentException("QueryPlanningTool requires an 'index' parameter"));
                return;
            }
            if (resolvedModelId == null) {
                listener.onFailure(new IllegalArgumentException("QueryPlanningTool requires a 'model_id' parameter"));
                return;
            }
            if (question == null) {
                listener.onFailure(new IllegalArgumentException("QueryPlanningTool requires a non-empty 'question' (or 'input')"));
                return;
            }

            // Calls run in order: mapping, then the optional sample document, then planning. A
            // failure in either fetch goes straight to listener.onFailure, and no model call is
            // made.
            fetchMapping(resolvedIndex, ActionListenerHelper.wrap(mappingText -> {
                if (sampleDocEnabled) {
                    fetchSampleDoc(resolvedIndex, ActionListenerHelper.wrap(sampleDocText -> {
                        plan(params, resolvedModelId, question, mappingText, sampleDocText, listener);
                    }, listener::onFailure));
                } else {
                    plan(params, resolvedModelId, question, mappingText, null, listener);
                }
            }, listener::onFailure));

        } catch (Exception e) {
            // Only synchronous exceptions reach this catch; asynchronous failures travel through
            // the wrapped listeners above.
            log.error("QueryPlanningTool failed", e);
            listener.onFailure(e);
        }
    }

    /**
     * A transport failure of the prediction is the only path to onFailure here; any unreadable
     * model output is turned into a fallback result instead.
     */
    @SuppressWarnings("unchecked")
    private <T> void plan(final Map<String, String> params,
                          final String modelId,
                          final String question,
                          final String mappingText,
                          final String sampleDoc,
                          final ActionListener<T> listener) {

        // A null or blank configured fallback is replaced by match_all. The same string goes into
        // the system prompt and into buildResult.
        final String effectiveFallback = firstNonBlank(fallbackQuery, "{\"query\":{\"match_all\":{}}}");
        final String systemPrompt = QueryPlanningPromptTemplate.buildSystemPrompt(effectiveFallback);
        final String userPrompt = QueryPlanningPromptTemplate.buildUserPrompt(question, mappingText, sampleDoc);

        // The whole parameter map is forwarded to the model, and tenant_id is read from it,
        // possibly null.
        final ActionRequest request =
                buildPredictionRequest(modelId, params, systemPrompt, userPrompt, params.get("tenant_id"));

        client.execute(MLPredictionTaskAction.INSTANCE, request, ActionListenerHelper.wrap(
                taskResponse -> {
                    String generated;
                    try {
                        // Both the cast and the extraction can throw, for example on an empty
                        // output list. The error is logged, and a null text makes buildResult pick
                        // the fallback.
                        generated = extractGeneratedText((ModelTensorOutput) taskResponse.getOutput());
                    } catch (Exception e) {
                        log.warn("QueryPlanningTool could not read model output; using fallback query", e);
                        generated = null;
                    }
                    // Unchecked cast: the listener always receives the JSON String from
                    // buildResult, whatever T is.
                    listener.onResponse((T) buildResult(generated, effectiveFallback));
                },
                e -> {
                    log.error("QueryPlanningTool model prediction failed with model " + modelId, e);
                    listener.onFailure(e);
                }
        ));
    }

    /**
     * Example: for the reply "Here: {"query":{"term":{"a":1}}} done", the object is extracted and
     * parsed, giving {"query":{"term":{"a":1}},"used_fallback":false}. For null, blank or
     * unparseable output, used_fallback is true.
     */
    String buildResult(final String generated, final String effectiveFallback) {
        final String extracted = extractJsonObject(generated);
        if (extracted != null && !extracted.isBlank() && isParseableSearchBody(extracted)) {
            return structuredResult(extracted, false);
        }
        // The fallback is checked too, because a configured fallback_query may not parse; in that
        // case match_all is used instead.
        final String fallback = effectiveFallback != null && isParseableSearchBody(effectiveFallback)
                ? effectiveFallback
                : "{\"query\":{\"match_all\":{}}}";
        return structuredResult(fallback, true);
    }

    /**
     * Parsing the DSL into a Map nests it as a JSON object rather than an escaped string; if
     * parsing fails, the raw string is stored. The LinkedHashMap keeps query before used_fallback
     * in the output.
     */
    private static String structuredResult(final String dslJson, final boolean usedFallback) {
        final Map<String, Object> result = new LinkedHashMap<>();
        Object dsl;
        try {
            dsl = Strings.fromJson(dslJson, Map.class);
        } catch (Exception e) {
            dsl = dslJson;
        }
        result.put(RESULT_QUERY_FIELD, dsl);
        result.put(RESULT_USED_FALLBACK_FIELD, usedFallback);
        return Strings.toJson(result);
    }

    // Returns the first balanced {...} block, ignoring braces inside JSON strings.
    static String extractJsonObject(final String text) {
        if (text == null) return null;
        final int start = text.indexOf('{');
        if (start < 0) return null;
        // depth counts braces outside strings. For x {"a":"}"} y, the quoted brace is skipped and
        // depth returns to 0 at the last brace, giving {"a":"}"}. Text that ends before depth
        // reaches 0, such as a cut-off reply, yields null.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (inString) {
                // A backslash marks the next char as escaped, so \" inside a string does not close
                // it.
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return text.substring(start, i + 1);
                }
            }
        }
        return null;
    }

    /**
     * The parsed builder is discarded; only whether SearchSourceBuilder accepts the JSON with this
     * registry matters. Any exception means false and is logged at debug level with the text.
     */
    private boolean isParseableSearchBody(final String json) {
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(xContentRegistry, LoggingDeprecationHandler.INSTANCE, json)) {
            final SearchSourceBuilder ssb = new SearchSourceBuilder();
            ssb.parseXContent(parser);
            return true;
        } catch (Exception e) {
            log.debug("Generated query did not parse as a search body: " + json, e);
            return false;
        }
    }

    private void fetchMapping(final String indexName, final ActionListener<String> listener) {
        try {
            final GetIndexRequest getIndexRequest = new GetIndexRequest()
                    .indices(indexName)
                    .indicesOptions(IndicesOptions.strictExpand())
                    .local(false)
                    .clusterManagerNodeTimeout(ClusterManagerNodeRequest.DEFAULT_CLUSTER_MANAGER_NODE_TIMEOUT);

            client.admin().indices().getIndex(getIndexRequest, new ActionListener<GetIndexResponse>() {
                @Override
                public void onResponse(final GetIndexResponse getIndexResponse) {
                    try {
                        final Map<String, MappingMetadata> mappings = getIndexResponse.mappings();
                        // An index with no mappings is reported as a failure, so planning never
                        // runs without a mapping.
                        if (mappings == null || mappings.isEmpty()) {
                            listener.onFailure(new IllegalStateException(
                                    "Failed to fetch index mapping: no mappings found for [" + indexName + "]"));
                            return;
                        }
                        // When the name matches several indices, only the first entry in the map's
                        // iteration order is used.
                        if (mappings.size() > 1) {
                            log.warn("QueryPlanningTool uses only the first index's mapping when [{}] matches multiple indices", indexName);
                        }
                        final MappingMetadata mapping = mappings.values().iterator().next();
                        // The mapping is serialized to JSON text, which plan places into the user
                        // prompt.
                        listener.onResponse(Strings.toJson(mapping.sourceAsMap()));
                    } catch (Exception e) {
                        // Errors while reading the response are wrapped and passed to the listener
                        // rather than thrown out of the callback.
                        listener.onFailure(new IllegalStateException(
                                "Failed to extract index mapping for [" + indexName + "]", e));
                    }
                }

                @Override
                public void onFailure(final Exception e) {
                    listener.onFailure(new IllegalStateException(
                            "Failed to fetch index mapping for [" + indexName + "]", e));
                }
            });
        } catch (Exception e) {
            // Errors while building or sending the request also reach the caller through the
            // listener.
            listener.onFailure(new IllegalStateException(
                    "Failed to fetch index mapping for [" + indexName + "]", e));
        }
    }

    private void fetchSampleDoc(final String indexName, final ActionListener<String> listener) {
        try {
            // Asks for one hit with its source and skips the total hit count; which document comes
            // back is up to the search.
            final SearchSourceBuilder ssb = new SearchSourceBuilder()
                    .size(1)
                    .trackTotalHits(false)
                    .fetchSource(true);
            final SearchRequest searchRequest = new SearchRequest().source(ssb).indices(indexName);

            client.search(searchRequest, new ActionListener<SearchResponse>() {
                @Override
                public void onResponse(final SearchResponse searchResponse) {
                    try {
                        final SearchHit[] hits = searchResponse.getHits().getHits();
                        if (hits == null || hits.length == 0) {
                            // No hits, or an empty source, yields null rather than a failure, and
                            // plan then builds the prompt without a sample.
                            listener.onResponse(null);
                            return;
                        }
                        final Map<String, Object> source = hits[0].getSourceAsMap();
                        if (source == null || source.isEmpty()) {
                            listener.onResponse(null);
                            return;
                        }
                        final Map<String, String> truncated = new LinkedHashMap<>();
                        for (Map.Entry<String, Object> entry : source.entrySet()) {
                            // Every value is stringified with String.valueOf, so nested objects
                            // and lists appear in their toString form before the length check.
                            final String value = String.valueOf(entry.getValue());
                            if (value.length() > MAX_SAMPLE_FIELD_CHARS) {
                                truncated.put(entry.getKey(),
                                        TRUNC_PREFIX + value.substring(0, MAX_SAMPLE_FIELD_CHARS));
                            } else {
                                truncated.put(entry.getKey(), value);
                            }
                        }
                        listener.onResponse(Strings.toJson(truncated));
                    } catch (Exception e) {
                        listener.onFailure(new IllegalStateException(
                                "Failed to process sample document for [" + indexName + "]", e));
                    }
                }

                @Override
                public void onFailure(final Exception e) {
                    listener.onFailure(new IllegalStateException(
                            "Failed to fetch sample document for [" + indexName + "]", e));
                }
            });
        } catch (Exception e) {
            listener.onFailure(new IllegalStateException(
                    "Failed to fetch sample document for [" + indexName + "]", e));
        }
    }

    static ActionRequest buildPredictionRequest(final String modelId,
                                                final Map<String, String> params,
                                                final String systemPrompt,
                                                final String userPrompt,
                                                final String tenantId) {
        // Copies the caller's map so it is not modified. All caller parameters, including question
        // and index, are sent to the model alongside the prompts.
        final Map<String, String> modelParams = new HashMap<>(params);
        modelParams.put(SYSTEM_PROMPT_FIELD, systemPrompt);
        modelParams.put(USER_PROMPT_FIELD, userPrompt);
        // prompt holds both parts joined by a blank line, so a model that reads only prompt still
        // receives the system instructions.
        modelParams.put(PROMPT_FIELD, systemPrompt + "\n\n" + userPrompt);

        final RemoteInferenceInputDataSet inputDataSet =
                RemoteInferenceInputDataSet.builder().parameters(modelParams).build();

        return MLPredictionTaskRequest.builder()
                .modelId(modelId)
                .mlInput(MLInput.builder()
                        .algorithm(FunctionName.REMOTE)
                        .inputDataset(inputDataSet)
                        .build())
                .tenantId(tenantId)
                .build();
    }

    /**
     * Reads only the first tensor of the first output; empty lists throw, which plan catches. A
     * response key gives its value as text, with null staying null; otherwise the whole map
     * becomes JSON for extractJsonObject to scan.
     */
    static String extractGeneratedText(final ModelTensorOutput output) {
        final List<ModelTensors> outputs = output.getMlModelOutputs();
        final Map<String, ?> dataAsMap = outputs.get(0).getMlModelTensors().get(0).getDataAsMap();

        if (dataAsMap != null && dataAsMap.containsKey(RESPONSE_FIELD)) {
            final Object response = dataAsMap.get(RESPONSE_FIELD);
            return response == null ? null : response.toString();
        }
        return dataAsMap == null ? null : Strings.toJson(dataAsMap);
    }

    /**
     * Returns the first argument that is non-null and not blank, or null; callers rely on this to
     * treat blank strings as missing.
     */
    private static String firstNonBlank(final String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return null;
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

    /**
     * Checks only for a non-blank question or input; a missing index or model id is caught later
     * by run.
     */
    @Override
    public boolean validate(final Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return false;
        }
        return firstNonBlank(parameters.get(QUESTION_FIELD), parameters.get(INPUT_FIELD)) != null;
    }

    public Client getClient() {
        return client;
    }

    /**
     * Returns the raw constructor value, before the match_all default is applied in plan.
     */
    String getFallbackQuery() {
        return fallbackQuery;
    }

    boolean isIncludeSampleDoc() {
        return includeSampleDoc;
    }

    /**
     * init must be called before create; otherwise tools are built with a null client and
     * registry.
     */
    public static class Factory implements WithModelTool.Factory<QueryPlanningTool> {
        private Client client;
        private NamedXContentRegistry xContentRegistry;

        private static QueryPlanningTool.Factory INSTANCE;

        /**
         * The first call creates the instance while holding the lock on QueryPlanningTool.class;
         * later calls return that same instance.
         */
        public static QueryPlanningTool.Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (QueryPlanningTool.class) {
                if (INSTANCE != null) {
                    return INSTANCE;
                }
                INSTANCE = new QueryPlanningTool.Factory();
                return INSTANCE;
            }
        }

        public void init(final Client client, final NamedXContentRegistry xContentRegistry) {
            this.client = client;
            this.xContentRegistry = xContentRegistry;
        }

        @Override
        public QueryPlanningTool create(final Map<String, Object> params) {
            // Values are converted with toString, so a Boolean true config becomes "true" and
            // parses as true; a missing include_sample_doc gives false.
            final String modelId = str(params, MODEL_ID_FIELD);
            final String index = str(params, INDEX_FIELD);
            final boolean includeSampleDoc = Boolean.parseBoolean(str(params, INCLUDE_SAMPLE_DOC_FIELD));
            final String fallbackQuery = str(params, FALLBACK_QUERY_FIELD);
            return new QueryPlanningTool(client, xContentRegistry, modelId, index, includeSampleDoc, fallbackQuery);
        }

        /**
         * Returns null for a null map or a missing key, so absent settings reach the constructor
         * as null.
         */
        private static String str(final Map<String, Object> params, final String key) {
            if (params == null) {
                return null;
            }
            final Object v = params.get(key);
            return v == null ? null : v.toString();
        }

        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        public String getDefaultType() {
            return TYPE;
        }

        public String getDefaultVersion() {
            return null;
        }

        /**
         * Names model_id as the only configuration key that refers to a model.
         */
        @Override
        public List<String> getAllModelKeys() {
            return List.of(MODEL_ID_FIELD);
        }
    }
}
