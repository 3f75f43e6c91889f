/*
 * Runs an image-similarity search for an agent in one of two modes. With 'like', run fetches that
 * document, takes its stored vector with vectorOf and builds a knn query around it with byVector,
 * excluding the document itself; with 'image_uri', byUri builds a semantic query that embeds the
 * image with the named model. Both modes end in search, which wraps the JSON query, sends it, and
 * has describe turn the hits into text that states how far the scores can be trusted. A missing
 * document, a document without a vector and a failed search all come back as response text rather
 * than failures. The nested Factory gives the client set by init to each tool it creates.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.skylite.core.index.query.QueryBuilders;

/**
 * Finds imagery that looks like other imagery, either an image given by URI and embedded with a
 * named model, or a document already in the index whose stored vector is reused.
 *
 * <p>The result is never summarised as "the top hit was score X": scores only rank results against
 * each other. When searching from a stored document, that document's own id is excluded from the
 * results.
 *
 * <p>Only the results' ids, scores and the optional label field are read back.
 */
@ToolAnnotation(SimilarImageryTool.TYPE)
public class SimilarImageryTool implements Tool {

    public static final String NAME = "FindSimilarImagery";
    public static final String TYPE = "SimilarImageryTool";
    public static final String VERSION = "v1.0";

    public static final String INDEX_PARAM = "index";
    public static final String FIELD_PARAM = "embedding_field";
    /** The image to find matches for, as a URI. Needs {@link #MODEL_PARAM} alongside it. */
    public static final String URI_PARAM = "image_uri";
    /** The id of a document whose stored vector should be reused instead of re-embedding an image. */
    public static final String LIKE_PARAM = "like";
    /** The embedding model the image at {@link #URI_PARAM} is embedded with. */
    public static final String MODEL_PARAM = "model_id";
    /** The embedding backend; only sent when given. */
    public static final String PROVIDER_PARAM = "provider";
    public static final String K_PARAM = "k";
    public static final String MIN_SCORE_PARAM = "min_score";
    public static final String FILTER_PARAM = "filter";
    public static final String LABEL_PARAM = "label_field";

    /**
     * k falls back to DEFAULT_K when missing or unparsable and is clamped to the range 1 to MAX_K.
     */
    static final int DEFAULT_K = 10;
    static final int MAX_K = 50;

    private static final String DEFAULT_DESCRIPTION =
            "Use this tool to find imagery that looks like a given image — visual similarity rather than words. "
                    + "Give it the index and the vector field, and either 'image_uri' (a URL of the image to match, "
                    + "with the 'model_id' that produced the index's vectors) or 'like' (the id of a document already "
                    + "in the index, whose stored vector is reused). Optionally give 'k', a 'min_score' threshold, and a "
                    + "'filter' phrase. Use it for \"find more like this\", \"where else does this appear\", \"show me "
                    + "similar scenes\". Do not use it to search by description — VectorDBTool and FindByMeaning do that "
                    + "— and do not use it to compare two dates.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;

    SimilarImageryTool(Client client) {
        this.client = client;
    }

    public String getType() { return TYPE; }
    public String getVersion() { return VERSION; }
    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public String getDescription() { return description; }
    @Override public void setDescription(String description) { this.description = description; }
    @Override public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    @Override
    public boolean validate(Map<String, String> parameters) {
        if (parameters == null) {
            return false;
        }
        // index and embedding_field are required in both modes.
        if (blank(parameters.get(INDEX_PARAM)) || blank(parameters.get(FIELD_PARAM))) {
            return false;
        }
        // Exactly one way to say what the query is. An image needs a model to be embedded with; an
        // id already has a vector, and so does not.
        boolean hasUri = blank(parameters.get(URI_PARAM)) == false;
        boolean hasId = blank(parameters.get(LIKE_PARAM)) == false;
        // Setting both image_uri and like, or neither, is rejected.
        if (hasUri == hasId) {
            return false;
        }
        // An id is enough on its own, but a URI also needs a non-blank model_id; image_uri set
        // with like and model_id empty returns false.
        return hasId || blank(parameters.get(MODEL_PARAM)) == false;
    }

    @Override
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        final String index = parameters.get(INDEX_PARAM);
        final String seed = parameters.get(LIKE_PARAM);

        // A non-blank like selects the stored-vector path even when image_uri is also set, because
        // run does not call validate itself.
        if (blank(seed) == false) {
            // The id is trimmed for the lookup and the exclusion, while the failure message shows
            // it as it was given.
            client.get(new GetRequest(index, seed.trim()), ActionListener.wrap(doc -> {
                float[] vector;
                // vectorOf reports an unusable document by throwing; the message becomes the
                // response, so a missing document or vector reads as an answer, not an error.
                try {
                    vector = vectorOf(doc, parameters);
                } catch (IllegalArgumentException e) {
                    listener.onResponse((T) (e.getMessage() + "\n"));
                    return;
                }
                // Passing the seed makes describe phrase the answer around that document and
                // mention its exclusion.
                search(byVector(vector, parameters), parameters, seed.trim(), listener);
            }, e -> listener.onResponse((T) ("Could not read [" + seed + "] from [" + index + "]: "
                    + e.getMessage() + "\n"))));
            return;
        }

        // On the URI path the seed is null, which tells describe to name the embedding model. An
        // IOException while building the JSON is the only case sent to onFailure here.
        try {
            search(byUri(parameters), parameters, null, listener);
        } catch (IOException e) {
            listener.onFailure(e);
        }
    }

    /**
     * The query JSON is embedded with wrapperQuery, and the outer size is k as well, so at most k
     * hits come back in either mode.
     */
    private <T> void search(String query, Map<String, String> parameters, String seed, ActionListener<T> listener) {
        SearchRequest request = new SearchRequest(parameters.get(INDEX_PARAM))
                .indicesOptions(IndicesOptions.lenientExpandOpen())
                .source(new SearchSourceBuilder()
                        .query(QueryBuilders.wrapperQuery(query))
                        .size(k(parameters)));

        client.search(request, ActionListener.wrap(response -> {
            try {
                listener.onResponse((T) describe(response, parameters, seed));
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }, e -> listener.onResponse((T) ("Could not search [" + parameters.get(INDEX_PARAM)
                + "] for similar imagery: " + e.getMessage() + "\nThis is a failure to search, not a"
                + " finding that nothing is similar.\n"))));
    }

    /**
     * The vector stored in the document's embedding field, or an {@link IllegalArgumentException}
     * saying why none can be used.
     */
    static float[] vectorOf(GetResponse doc, Map<String, String> parameters) {
        String field = parameters.get(FIELD_PARAM).trim();
        String id = parameters.get(LIKE_PARAM).trim();

        // A missing document is reported before its source is read.
        if (doc.isExists() == false) {
            throw new IllegalArgumentException("There is no document [" + id + "] in [" + parameters.get(INDEX_PARAM)
                    + "], so there is no image to find others like.");
        }
        // A null source map is treated like an absent field.
        Object stored = doc.getSourceAsMap() == null ? null : doc.getSourceAsMap().get(field);
        // The field must hold a non-empty list; a single number, a string or [] all get the
        // "carries no vector" message.
        if (!(stored instanceof List<?> values) || values.isEmpty()) {
            throw new IllegalArgumentException("Document [" + id + "] carries no vector in [" + field
                    + "], so nothing can be found like it. Either that is the wrong field, or the document"
                    + " was indexed before the field existed.");
        }
        float[] vector = new float[values.size()];
        // Each element must be a Number and is narrowed with floatValue, so [1, 0.5] becomes
        // {1.0f, 0.5f}; the first non-number stops the conversion with an error.
        for (int i = 0; i < vector.length; i++) {
            Object component = values.get(i);
            if (!(component instanceof Number number)) {
                throw new IllegalArgumentException("Document [" + id + "] has a [" + field
                        + "] that is not a vector, so it cannot be matched against.");
            }
            vector[i] = number.floatValue();
        }
        return vector;
    }

    /** A semantic query that embeds the image at {@code image_uri} with {@code model_id}. */
    String byUri(Map<String, String> parameters) throws IOException {
        // Produces {"semantic":{<field>:{query_uri, model_id, optional provider, k, optional
        // filter}}}; the three endObject calls at the end close the field, semantic and root
        // objects in that order.
        XContentBuilder query = XContentFactory.jsonBuilder().startObject()
                .startObject("semantic").startObject(parameters.get(FIELD_PARAM).trim());
        query.field("query_uri", parameters.get(URI_PARAM).trim());
        query.field("model_id", parameters.get(MODEL_PARAM).trim());
        String provider = parameters.get(PROVIDER_PARAM);
        if (blank(provider) == false) {
            query.field("provider", provider.trim());
        }
        query.field("k", k(parameters));
        // No id is excluded because the query image is not a stored document. min_score is not
        // sent in this query, so in this mode it is applied only by describe once the hits return.
        filter(query, parameters, null);
        return query.endObject().endObject().endObject().toString();
    }

    String byVector(float[] vector, Map<String, String> parameters) throws IOException {
        // Produces {"knn":{<field>:{vector:[...], k or min_score, filter}}}, with the components
        // written in order as JSON numbers.
        XContentBuilder query = XContentFactory.jsonBuilder().startObject()
                .startObject("knn").startObject(parameters.get(FIELD_PARAM).trim());
        query.startArray("vector");
        for (float component : vector) {
            query.value(component);
        }
        query.endArray();

        // Only one of k and min_score is sent. With min_score=0.8 the knn clause carries 0.8 and
        // no k, although the outer search size still caps the hits at k(parameters).
        Float minScore = minScore(parameters);
        if (minScore == null) {
            query.field(K_PARAM, k(parameters));
        } else {
            query.field("min_score", minScore);
        }
        // Exclude the query's own document, which would otherwise rank first with itself.
        filter(query, parameters, parameters.get(LIKE_PARAM).trim());
        return query.endObject().endObject().endObject().toString();
    }

    /**
     * Writes a bool filter into the currently open object only when there is something to add. A
     * non-blank phrase becomes a must query_string clause and a non-null excludeId becomes a
     * must_not ids clause; with neither, no filter key is written. byVector always passes an id,
     * so its query always carries at least the must_not clause.
     */
    private static void filter(XContentBuilder query, Map<String, String> parameters, String excludeId)
            throws IOException {
        String phrase = parameters.get(FILTER_PARAM);
        boolean hasPhrase = blank(phrase) == false;
        if (hasPhrase == false && excludeId == null) {
            return;
        }
        query.startObject("filter").startObject("bool");
        if (hasPhrase) {
            query.startArray("must").startObject().startObject("query_string")
                    .field("query", phrase.trim()).endObject().endObject();
            query.endArray();
        }
        if (excludeId != null) {
            query.startArray("must_not").startObject().startObject("ids").startArray("values")
                    .value(excludeId).endArray().endObject().endObject().endArray();
        }
        // Closes bool and filter, leaving the caller's field object open for the caller to close.
        query.endObject().endObject();
    }

    /** Reads the hits back and renders them. */
    String describe(SearchResponse response, Map<String, String> parameters, String seed) {
        List<Match> matches = new ArrayList<>();
        // Null hits or a null hit array give an empty list, which the other describe reports as
        // nothing found.
        if (response.getHits() != null && response.getHits().getHits() != null) {
            String label = parameters.get(LABEL_PARAM);
            // Matches keep the order in which the search returned them.
            for (SearchHit hit : response.getHits().getHits()) {
                matches.add(new Match(hit.getId(), hit.getScore(), labelOf(hit, label)));
            }
        }
        return describe(matches, parameters, seed);
    }

    /**
     * min_score is applied here again, so the URI mode, whose query never carries it, still drops
     * low scores.
     */
    String describe(List<Match> found, Map<String, String> parameters, String seed) {
        String index = parameters.get(INDEX_PARAM);
        String field = parameters.get(FIELD_PARAM).trim();
        Float minScore = minScore(parameters);

        StringBuilder answer = new StringBuilder();
        List<Match> matches = new ArrayList<>();
        for (Match match : found) {
            // A match is kept when its score is at least minScore: with 0.7, a score of 0.7 stays
            // and 0.69 is dropped. A NaN score fails the comparison and is dropped.
            if (minScore != null && match.score() >= minScore == false) {
                continue;
            }
            matches.add(match);
        }

        // A null seed means the URI mode.
        answer.append(seed == null
                ? "Looking for imagery like the image at [" + parameters.get(URI_PARAM).trim() + "]"
                : "Looking for imagery like [" + seed + "]");
        answer.append(" in [").append(index).append("] on [").append(field).append("].\n");

        if (seed == null) {
            // An image embedded with a different model still gets nearest neighbours back, so the
            // model is named on every answer.
            answer.append("The image was embedded with [").append(parameters.get(MODEL_PARAM).trim())
                    .append("]. If that is not the model that produced [").append(field)
                    .append("]'s vectors, these results are meaningless and nothing will report an error.\n");
        } else {
            answer.append("The vector already stored for that document was reused, so the query and the index")
                    .append(" are in the same embedding space by construction.\n");
        }

        // The two empty cases are told apart. With a threshold, an empty list means nothing
        // cleared it; without one, an empty nearest-neighbour result is read as the field holding
        // no vectors.
        if (matches.isEmpty()) {
            if (minScore != null) {
                return answer.append("\nNothing scored above ").append(minScore).append(". That is an answer: no")
                        .append(" image in the archive resembles this one closely enough to clear the threshold you set.\n")
                        .toString();
            }
            return answer.append("\nNothing came back at all, which with no [").append(MIN_SCORE_PARAM)
                    .append("] set means the index holds no vectors in [").append(field)
                    .append("] rather than that nothing is similar.\n").toString();
        }

        answer.append('\n');
        // Without a threshold the text warns that these are only the nearest; with one it says
        // each cleared it. The count picks the wording, so 1 gives "image scored" and 3 gives
        // "images scored".
        if (minScore == null) {
            answer.append("These are the ").append(matches.size()).append(matches.size() == 1
                    ? " nearest image, which is NOT the same as saying they are similar. This search always returns"
                    : " nearest images, which is NOT the same as saying they are similar. This search always returns")
                    .append(" the nearest neighbours it can find; if nothing in the archive resembles the query,")
                    .append(" it returns the least dissimilar things anyway. Set [" + MIN_SCORE_PARAM + "]")
                    .append(" if you need the search to be able to answer 'nothing'.\n");
        } else {
            answer.append(matches.size()).append(matches.size() == 1 ? " image scored" : " images scored")
                    .append(" above ").append(minScore).append(", so each cleared a threshold rather than merely"
                            + " being nearest.\n");
        }
        answer.append("Scores rank these against each other. They are not percentages and cannot be compared")
                .append(" to scores from another index or another model.\n\n");

        // Each kept match is rendered on its own line.
        for (Match match : matches) {
            answer.append("- ").append(match.render()).append('\n');
        }
        // Only the stored-vector path excluded its seed, so only that path mentions it.
        if (seed != null) {
            answer.append("\n[").append(seed).append("] is excluded from its own results.\n");
        }
        return answer.toString();
    }

    /**
     * Returns null when no label field is given, the hit has no source, or the field is absent.
     * Any other value goes through String.valueOf, so a numeric label 42 becomes "42".
     */
    private static String labelOf(SearchHit hit, String labelField) {
        if (labelField == null || labelField.isBlank() || hit.getSourceAsMap() == null) {
            return null;
        }
        Object value = hit.getSourceAsMap().get(labelField.trim());
        return value == null ? null : String.valueOf(value);
    }

    /**
     * "0" gives 1, "500" gives 50, " 7 " gives 7, and blank or "abc" gives DEFAULT_K, which is 10.
     */
    static int k(Map<String, String> parameters) {
        String raw = parameters.get(K_PARAM);
        if (blank(raw)) {
            return DEFAULT_K;
        }
        try {
            return Math.min(MAX_K, Math.max(1, Integer.parseInt(raw.trim())));
        } catch (NumberFormatException e) {
            return DEFAULT_K;
        }
    }

    /**
     * Returns null, meaning no threshold, when the value is blank or cannot be parsed as a float;
     * "0.75" gives 0.75f.
     */
    static Float minScore(Map<String, String> parameters) {
        String raw = parameters.get(MIN_SCORE_PARAM);
        if (blank(raw)) {
            return null;
        }
        try {
            return Float.valueOf(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * null and whitespace-only strings both count as blank throughout this class.
     */
    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** One result. */
    record Match(String id, float score, String label) {
        /**
         * Shows the label followed by the id in parentheses when there is a label, otherwise just
         * the id. The score has four decimals under Locale.ROOT, so label Harbour, id a1 and score
         * 0.87654 render as "Harbour (a1), score 0.8765".
         */
        String render() {
            String named = label == null || label.isBlank() ? id : label + " (" + id + ")";
            return String.format(Locale.ROOT, "%s, score %.4f", named, score);
        }
    }

    public static class Factory implements Tool.Factory<SimilarImageryTool> {

        private Client client;
        private static Factory INSTANCE;

        /** @return The singleton instance of this factory. */
        public static Factory getInstance() {
            // Same double-checked lazy creation as in RouteTool's factory, here locking on
            // SimilarImageryTool.class.
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (SimilarImageryTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Each later create hands this client to its tool; a tool created before init gets a null
         * client.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public SimilarImageryTool create(Map<String, Object> params) {
            // params is ignored, and every call returns a new tool with the default name and
            // description.
            return new SimilarImageryTool(client);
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
            // Only index and embedding_field are listed as required. The rule that exactly one of
            // image_uri and like is given, and that image_uri comes with model_id, is checked by
            // validate, not by this schema. k and min_score are declared as integer and number,
            // while the tool reads them as strings and parses them itself.
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(INDEX_PARAM, Map.of("type", "string", "description", "the index holding the imagery"));
            properties.put(FIELD_PARAM, Map.of("type", "string",
                    "description", "the knn_vector field holding each image's embedding"));
            properties.put(URI_PARAM, Map.of("type", "string",
                    "description", "a URL of the image to match (https, s3, gs or azure — not plain http);"
                            + " needs model_id"));
            properties.put(LIKE_PARAM, Map.of("type", "string",
                    "description", "the id of a document whose stored vector is reused"));
            properties.put(MODEL_PARAM, Map.of("type", "string",
                    "description", "the embedding model that produced the field's vectors"));
            properties.put(PROVIDER_PARAM, Map.of("type", "string",
                    "description", "the embedding backend, when not the default"));
            properties.put(K_PARAM, Map.of("type", "integer", "description", "how many neighbours to return"));
            properties.put(MIN_SCORE_PARAM, Map.of("type", "number",
                    "description", "the score below which a neighbour is not reported"));
            properties.put(FILTER_PARAM, Map.of("type", "string",
                    "description", "a phrase narrowing which images are candidates"));
            properties.put(LABEL_PARAM, Map.of("type", "string", "description", "a field naming each result"));

            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of(
                    "type", "object",
                    "properties", properties,
                    "required", List.of(INDEX_PARAM, FIELD_PARAM)
            ));
            schema.put("strict", false);
            return schema;
        }
    }
}
