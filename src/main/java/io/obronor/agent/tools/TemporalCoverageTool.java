/*
 * Answers when an index's documents were captured and how completely, from one search that returns
 * no documents and only aggregations. run optionally resolves a geometry field for an area filter,
 * coverage builds and sends the search, and describe turns the aggregation buckets into a text
 * answer read oldest first. A search returns at most MAX_EXAMINED distinct capture times, newest
 * first; min and max aggregations give the date range independently of that cap. The nested
 * Factory holds the client and registry that each created tool shares, so init must run before
 * create.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@ToolAnnotation(TemporalCoverageTool.TYPE)
public class TemporalCoverageTool implements Tool {

    /**
     * Default tool name; setName can replace it per instance, while TYPE stays fixed and is what
     * the annotation registers.
     */
    public static final String NAME = "WhenWasThisImaged";
    public static final String TYPE = "TemporalCoverageTool";

    public static final String VERSION = "v1.0";

    /**
     * Parameter keys read by run, body, describe and scopeDescription; only index and time_field
     * are required, by validate and by the default input schema.
     */
    public static final String INDEX_PARAM = "index";
    public static final String TIME_PARAM = "time_field";
    public static final String QUERY_PARAM = "query";
    public static final String AREA_PARAM = "area";
    public static final String FIELD_PARAM = "field";

    /**
     * The most acquisitions we will enumerate. The dates are the aggregation buckets, so each one
     * we allow is a bucket the engine builds. Beyond it the answer says plainly that it is
     * examining a window rather than the whole record, instead of reporting the end of a list as
     * the end of the archive.
     */
    static final int MAX_EXAMINED = 500;
    /**
     * A double, so gaps keep their fraction: 129,600,000 ms divides to 1.5 days rather than
     * truncating to 1.
     */
    private static final double MILLIS_PER_DAY = 86_400_000.0;

    /** How a gap between consecutive acquisitions is reported. */
    record Gap(double days, String from, String to) {}

    private static final String DEFAULT_DESCRIPTION = "Use this tool to find out when a place was imaged and how "
        + "completely — how many acquisitions exist, how recent the newest is, and where the gaps in coverage are. "
        + "Give it the index, the date field holding capture time, and optionally a search phrase or an area of "
        + "interest as WKT. Use it for \"when was this last imaged\", \"how often do we see this place\", \"what is "
        + "my baseline\", and use it before trusting any change answer. Do not use it to find what is in an image, "
        + "or to compare two dates — FindChanges does that.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    private final NamedXContentRegistry xContentRegistry;

    TemporalCoverageTool(final Client client, final NamedXContentRegistry xContentRegistry) {
        this.client = client;
        this.xContentRegistry = xContentRegistry;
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
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Rejects a null map or a blank or missing index or time_field; query, area and field may be
     * absent.
     */
    @Override
    public boolean validate(Map<String, String> parameters) {
        if (parameters == null) {
            return false;
        }
        for (String required : List.of(INDEX_PARAM, TIME_PARAM)) {
            String value = parameters.get(required);
            if (value == null || value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        // With no area, the search is scoped without geometry; otherwise a geometry field must be
        // found first, with the field parameter passed along to discovery.
        String index = parameters.get(INDEX_PARAM);
        String area = parameters.get(AREA_PARAM);
        if (area == null || area.isBlank()) {
            coverage(index, null, parameters, listener);
            return;
        }
        // An area of interest is tested against a geometry, so find one. Without it the area would
        // have nothing to be compared against.
        GeometryFields.discover(client, index, parameters.get(FIELD_PARAM), GeometryFields.GEOMETRY_TYPES,
            ActionListener.wrap(geometry -> {
                // No geometry found is reported as an answer rather than a failure, telling the
                // caller how to ask again.
                if (geometry == null) {
                    listener.onResponse((T) ("No geometry field was found in [" + index + "], so coverage cannot be"
                        + " restricted to an area. Ask again without [" + AREA_PARAM + "] to get coverage of the whole"
                        + " index.\n"));
                    return;
                }
                coverage(index, geometry, parameters, listener);
            }, listener::onFailure));
    }

    /**
     * Errors while building the request or describing the response go to onFailure, but a failed
     * search becomes a text answer, so the caller can tell an unreadable archive from an empty
     * one.
     */
    private <T> void coverage(String index, GeometryFields.Field geometry, Map<String, String> parameters,
        ActionListener<T> listener) {
        SearchRequest search;
        try {
            search = search(index, geometry, parameters);
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }

        client.search(search, ActionListener.wrap(response -> {
            try {
                listener.onResponse((T) describe(response, parameters, geometry));
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }, failure -> listener.onResponse((T) ("Could not measure coverage of [" + index + "] on ["
            + parameters.get(TIME_PARAM) + "]: " + failure.getMessage()
            + "\nThis is a failure to read the archive, not a finding that it is empty.\n"))));
    }

    /**
     * The body is built as JSON text and parsed back through the registry into a
     * SearchSourceBuilder. Lenient expand-open options let unavailable indices be ignored rather
     * than failing the request.
     */
    SearchRequest search(String index, GeometryFields.Field geometry, Map<String, String> parameters) throws Exception {
        SearchSourceBuilder source = new SearchSourceBuilder();
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
            .createParser(xContentRegistry, LoggingDeprecationHandler.INSTANCE, body(geometry, parameters))) {
            source.parseXContent(parser);
        }
        return new SearchRequest(new String[] { index }).indicesOptions(IndicesOptions.lenientExpandOpen()).source(source);
    }

    String body(GeometryFields.Field geometry, Map<String, String> parameters) throws Exception {
        // Trimmed here and again in describe, so the field named in the answer matches the field
        // queried.
        String time = parameters.get(TIME_PARAM).trim();
        XContentBuilder body = XContentFactory.jsonBuilder().startObject();
        // No documents are wanted, only the shape of the collection: when it begins, when it ends,
        // and when it was imaged.
        body.field("size", 0);
        // Exact hit counting, rather than a capped estimate.
        body.field("track_total_hits", true);
        body.startObject("query");
        // Query text, geometry and area all feed the same query object, so the min, max and terms
        // aggregations all see the same matching set.
        Queries.scope(body, parameters.get(QUERY_PARAM), geometry, parameters.get(AREA_PARAM));
        body.endObject();
        body.startObject("aggs");
        // min and max run over every matching document, not just the examined buckets, which is
        // why the oldest date stays correct even when the terms list is capped.
        body.startObject("oldest").startObject("min").field("field", time).endObject().endObject();
        body.startObject("newest").startObject("max").field("field", time).endObject().endObject();
        // A terms aggregation on the date field gives one bucket per distinct capture time, keyed
        // by epoch milliseconds, with a document count each.
        body.startObject("acquisitions").startObject("terms");
        body.field("field", time);
        body.field("size", MAX_EXAMINED);
        // Most recent first, so that when the archive holds more history than we will examine it is
        // the old history that falls away, never the latest capture.
        body.startObject("order").field("_key", "desc").endObject();
        body.endObject().endObject();
        body.endObject();
        body.endObject();
        return body.toString();
    }

    String describe(SearchResponse response, Map<String, String> parameters, GeometryFields.Field geometry)
        throws Exception {
        return describe(Aggregations.rendered(response), parameters, geometry);
    }

    /**
     * The rendered aggregations arrive most recent first; the answer reads oldest first, because
     * coverage is a story and gaps only make sense in the order they happened. The reversal happens
     * here, once, so nothing downstream has to remember which order it was handed.
     */
    @SuppressWarnings("unchecked")
    String describe(Map<String, Object> aggregations, Map<String, String> parameters, GeometryFields.Field geometry) {
        // Reads the aggregations as plain maps, so any missing or mistyped part falls back to an
        // empty map, an empty list, zero or a bucket key instead of throwing.
        String index = parameters.get(INDEX_PARAM);
        String time = parameters.get(TIME_PARAM).trim();
        String where = scopeDescription(parameters, geometry);

        Map<String, Object> acquisitions = aggregations.get("acquisitions") instanceof Map<?, ?> map
            ? (Map<String, Object>) map
            : Map.of();
        List<Map<String, Object>> buckets = acquisitions.get("buckets") instanceof List<?> list
            ? (List<Map<String, Object>>) list
            : List.of();

        // No buckets means no matching document carried a date in the field, which covers both an
        // empty match and a wrong field.
        if (buckets.isEmpty()) {
            return "Nothing in [" + index + "]" + where + " carries a date in [" + time + "], so there is no coverage"
                + " to report. Either nothing matches, or that field is not the capture time.\n";
        }

        StringBuilder answer = new StringBuilder();

        // Truncation is not a rounding error and it is not hidden. When the archive holds more
        // dates than we will enumerate, the older ones are unexamined, and we say so.
        long other = longOf(acquisitions.get("sum_other_doc_count"));
        // sum_other_doc_count counts documents, not dates: 500 buckets plus 1,200 other documents
        // means those 1,200 fall on dates older than the 500th bucket. A missing count reads as 0
        // and so as complete.
        boolean capped = other > 0;
        if (capped) {
            answer.append("This examines the ").append(buckets.size()).append(" most recent acquisitions, which is not"
                + " all of them: ").append(other).append(" further documents fall on older dates that were not"
                    + " examined. The oldest date below is still the true oldest, but gaps before the earliest"
                    + " examined acquisition are NOT reported here.\n\n");
        } else {
            answer.append("This is the complete coverage: every acquisition matching is examined below.\n\n");
        }

        // The aggregation returns the most recent first; coverage reads oldest first.
        List<Map<String, Object>> ascending = new ArrayList<>(buckets);
        Collections.reverse(ascending);

        answer.append(ascending.size()).append(ascending.size() == 1 ? " distinct acquisition of [" : " distinct acquisitions of [")
            .append(index).append("]").append(where).append(", dated by [").append(time).append("].\n");

        // Prefers the formatted value of the min or max aggregation, then its numeric value, then
        // the key of the last or first examined bucket. Under a cap that last fallback for oldest
        // would give only the oldest examined date.
        String newest = stringOf(aggregations.get("newest"), keyText(ascending.get(ascending.size() - 1)));
        String oldest = stringOf(aggregations.get("oldest"), keyText(ascending.get(0)));
        answer.append("The most recent is ").append(newest).append("; the oldest is ").append(oldest).append(".\n");

        // One bucket has no neighbour, so the gap and listing steps are skipped.
        if (ascending.size() == 1) {
            answer.append("There is only one acquisition, so nothing can be compared against it and there is no"
                + " revisit interval to report.\n");
            return answer.toString();
        }

        // May be null when bucket keys are not numbers, in which case the gap line is left out.
        Gap longest = longestGap(ascending);
        if (longest != null) {
            // Locale.ROOT keeps the decimal point as a dot whatever the server locale; %n appends
            // the platform line separator.
            answer.append(String.format(Locale.ROOT, "The longest gap in the examined window is %.1f days, between"
                + " %s and %s.%n", longest.days(), longest.from(), longest.to()));
        }

        answer.append("\nThe examined acquisitions, oldest first:\n");
        // Each distinct capture time is listed with its document count, so one date with many
        // documents still counts as one acquisition.
        for (Map<String, Object> bucket : ascending) {
            answer.append("- ").append(keyText(bucket)).append(" (").append(longOf(bucket.get("doc_count")))
                .append(" documents)\n");
        }
        return answer.toString();
    }

    /**
     * The longest span, in days, between two consecutive acquisitions, measured from their bucket
     * keys as epoch milliseconds. Pairs without a numeric key on both sides are skipped.
     *
     * <p>{@code null} when no consecutive pair could be measured.
     */
    static Gap longestGap(List<Map<String, Object>> ascending) {
        // Compares each bucket with the one before it. Keys 0, 86,400,000 and 345,600,000 give
        // gaps of 1.0 and 3.0 days, so the second pair wins. Strict greater-than keeps the earlier
        // pair on a tie.
        Gap widest = null;
        for (int i = 1; i < ascending.size(); i++) {
            Long before = epochOf(ascending.get(i - 1));
            Long after = epochOf(ascending.get(i));
            if (before == null || after == null) {
                continue;
            }
            double days = (after - before) / MILLIS_PER_DAY;
            if (widest == null || days > widest.days()) {
                widest = new Gap(days, keyText(ascending.get(i - 1)), keyText(ascending.get(i)));
            }
        }
        return widest;
    }

    /**
     * The area is mentioned only when a geometry was found, matching the case where the query was
     * restricted by it; an empty result adds nothing to the sentence.
     */
    private static String scopeDescription(Map<String, String> parameters, GeometryFields.Field geometry) {
        StringBuilder where = new StringBuilder();
        String query = parameters.get(QUERY_PARAM);
        if (query != null && !query.isBlank()) {
            where.append(" matching [").append(query).append("]");
        }
        String area = parameters.get(AREA_PARAM);
        if (area != null && !area.isBlank() && geometry != null) {
            where.append(" within the given area, tested against [").append(geometry.name()).append("]");
        }
        return where.toString();
    }

    /**
     * Uses the formatted key when present, else the raw key, so gaps and listings read as dates
     * when the engine supplies them.
     */
    private static String keyText(Map<String, Object> bucket) {
        Object formatted = bucket.get("key_as_string");
        return formatted != null ? formatted.toString() : String.valueOf(bucket.get("key"));
    }

    /**
     * Null for a non-numeric key, which longestGap treats as an unmeasurable pair.
     */
    private static Long epochOf(Map<String, Object> bucket) {
        return bucket.get("key") instanceof Number number ? number.longValue() : null;
    }

    @SuppressWarnings("unchecked")
    private static String stringOf(Object aggregation, String fallback) {
        if (aggregation instanceof Map<?, ?> map) {
            Map<String, Object> single = (Map<String, Object>) map;
            Object formatted = single.get("value_as_string");
            if (formatted != null) {
                return formatted.toString();
            }
            Object value = single.get("value");
            if (value instanceof Number number) {
                return String.valueOf(number.longValue());
            }
        }
        return fallback;
    }

    /**
     * Anything that is not a number, including null, reads as 0.
     */
    private static long longOf(Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * One shared factory whose client and registry are passed to every tool it creates; before
     * init both are null.
     */
    public static class Factory implements Tool.Factory<TemporalCoverageTool> {
        private Client client;
        private NamedXContentRegistry xContentRegistry;

        private static Factory INSTANCE;

        /**
         * Lazily creates the single instance under a lock on the outer class, checking again
         * inside the lock so two callers cannot each create one.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (TemporalCoverageTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        public void init(Client client, final NamedXContentRegistry xContentRegistry) {
            this.client = client;
            this.xContentRegistry = xContentRegistry;
        }

        @Override
        public TemporalCoverageTool create(Map<String, Object> params) {
            // Creation parameters are ignored; every tool gets the factory's client and registry.
            return new TemporalCoverageTool(client, xContentRegistry);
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
            // Insertion order is kept so the schema lists parameters in the order they are
            // described.
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(INDEX_PARAM, Map.of("type", "string", "description", "the index holding the acquisitions"));
            properties.put(TIME_PARAM, Map.of("type", "string", "description",
                "the date field holding when each document was captured"));
            properties.put(QUERY_PARAM, Map.of("type", "string", "description",
                "an optional phrase narrowing which acquisitions count"));
            properties.put(AREA_PARAM, Map.of("type", "string", "description", "an optional area of interest, as WKT"));
            properties.put(FIELD_PARAM, Map.of("type", "string", "description",
                "the geometry field the area is tested against"));

            Map<String, Object> schema = new LinkedHashMap<>();
            // The required list matches what validate checks; strict false leaves the schema
            // non-strict.
            schema.put("input_schema", Map.of("type", "object", "properties", properties, "required",
                List.of(INDEX_PARAM, TIME_PARAM)));
            schema.put("strict", false);
            return schema;
        }
    }
}
