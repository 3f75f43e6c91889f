/*
 * Answers a request to outline where an index's features lie: the convex hull of a geometry field,
 * how many values it encloses, its corner count and whether it is exact, followed by the hull as a
 * GeoJSON Feature. run first resolves the geometry field through GeometryFields.discover, then
 * builds a search from a JSON body with a convex_hull aggregation named "extent", runs it, and
 * hands the response to describe, which turns it into the text reply. Most problems become a plain
 * text reply rather than a failure, so the caller can read what went wrong. The nested Factory is
 * a lazily created singleton whose init must supply the client and registry before create is
 * called.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Outlines the set of features an index holds: the polygon enclosing every one of them, plus
 * how many it encloses. This is the boundary of "where the features are" — not of the area they cover.
 */
@ToolAnnotation(ConvexHullTool.TYPE)
public class ConvexHullTool implements Tool {

    /**
     * NAME is only the initial value of the mutable name field, while TYPE is the fixed type
     * matching the annotation and is what getType and the factory report.
     */
    public static final String NAME = "FindExtent";
    public static final String TYPE = "ConvexHullTool";
    public static final String VERSION = "v1.0";

    /**
     * Parameter keys read from the run map and declared in the factory's input schema; only index
     * is required.
     */
    public static final String INDEX_PARAM = "index";
    public static final String FIELD_PARAM = "field";
    public static final String QUERY_PARAM = "query";

    /** The prefix that marks the GeoJSON part of a tool reply. */
    static final String GEOJSON_PREFIX = "GeoJSON: ";

    /**
     * Returned by getDescription until setDescription replaces it, and by the factory as the
     * default description.
     */
    private static final String DEFAULT_DESCRIPTION = "Use this tool to find the area a set of features "
            + "spans — the outline (convex hull) enclosing every one that matches. Give it an index and "
            + "optionally a search phrase, and it returns how many features the outline encloses, how "
            + "many corners it has, whether it is exact, and the outline itself as GeoJSON a map can "
            + "draw. Use it for \"outline where they are\", \"what area does this cover\", \"draw a "
            + "boundary around them\". Do not use it to list the features — FindFeatures does that, and "
            + "gives only a bounding box — and do not use it to find where they are densest, which is "
            + "FindConcentrations. An outline includes the empty ground between its members.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Stays null until setAttributes is called, so getAttributes may return null.
     */
    private Map<String, Object> attributes;
    private final Client client;
    private final NamedXContentRegistry xContentRegistry;

    /**
     * Package-private, so outside this package instances come from Factory.create.
     */
    ConvexHullTool(final Client client, final NamedXContentRegistry xContentRegistry) {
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
        // Only the index is checked: a null map, a missing index or a whitespace-only index such
        // as "  " gives false, while field and query may be absent.
        return parameters != null && parameters.get(INDEX_PARAM) != null && !parameters.get(INDEX_PARAM).isBlank();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // The reply is always a String, so this unchecked cast only holds when the caller's T is
        // String.
        final ActionListener<String> rawListener = (ActionListener<String>) listener;
        final String index = parameters.get(INDEX_PARAM);
        final String query = parameters.get(QUERY_PARAM);

        // Everything below runs in the discovery callback; a discovery failure goes straight to
        // the caller's onFailure.
        GeometryFields.discover(client, index, parameters.get(FIELD_PARAM), GeometryFields.GEOMETRY_TYPES,
                ActionListener.wrap(discovered -> {
                    // A null result means no geometry field was found, which is answered as
                    // ordinary text rather than as a failure.
                    if (discovered == null) {
                        rawListener.onResponse("No geometry field found in [" + index
                                + "], so there is nothing in it to outline.");
                        return;
                    }
                    final SearchRequest search;
                    try {
                        // Building the request parses JSON and can throw; that is reported as text
                        // naming the index and field.
                        search = search(index, discovered, parameters);
                    } catch (Exception e) {
                        rawListener.onResponse("Could not outline [" + index + "] on field ["
                                + discovered.name() + "]: " + e.getMessage());
                        return;
                    }
                    // A failed search is also answered as text, so only an exception thrown while
                    // describing reaches onFailure.
                    client.search(search,
                            ActionListener.wrap(response -> {
                                try {
                                    rawListener.onResponse(describe(response, index, discovered, query));
                                } catch (Exception e) {
                                    rawListener.onFailure(e);
                                }
                            }, e -> rawListener.onResponse("Could not outline [" + index
                                    + "] on field [" + discovered.name() + "]: " + e.getMessage())));

                }, listener::onFailure));
    }

    // === Search ===

    SearchRequest search(final String index, final GeometryFields.Field field,
                         final Map<String, String> parameters) throws Exception {
        final SearchSourceBuilder source = new SearchSourceBuilder();
        // The request is written once as a JSON string by body and parsed here with the registry
        // into a SearchSourceBuilder.
        try (final XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
                xContentRegistry, LoggingDeprecationHandler.INSTANCE, body(field, parameters))) {
            source.parseXContent(parser);
        }
        // Lenient options ignore unavailable indices instead of failing the search.
        return new SearchRequest(new String[]{index}).indicesOptions(IndicesOptions.lenientExpandOpen()).source(source);
    }

    String body(final GeometryFields.Field field, final Map<String, String> parameters) throws Exception {
        final XContentBuilder body = XContentFactory.jsonBuilder();
        body.startObject();

        // With size 0 no documents come back, only the aggregation that describe reads.
        body.field("size", 0);
        body.field("track_total_hits", true);

        final String query = parameters.get(QUERY_PARAM);
        body.startObject("query");
        // A null or blank query falls back to match_all, so "   " outlines the whole index;
        // otherwise the phrase is parsed with query_string syntax, for example "status:open".
        if (query != null && !query.isBlank()) {
            body.startObject("query_string").field("query", query).endObject();
        } else {
            body.startObject("match_all").endObject();
        }
        body.endObject();

        // The aggregation name "extent" must match the lookup in renderedAggregation; rename both
        // together.
        body.startObject("aggs").startObject("extent").startObject("convex_hull");

        body.field("field", field.name());

        body.endObject().endObject().endObject();

        body.endObject();
        // With no query and field "geom" this yields
        // {"size":0,"track_total_hits":true,"query":{"match_all":{}},"aggs":{"extent":{"convex_hull":{"field":"geom"}}}}.
        return body.toString();
    }

    // === Reply ===

    /**
     * Reads the hull out of the rendered reply and describes it.
     */
    String describe(final SearchResponse response, final String index, final GeometryFields.Field field,
                    final String query) throws Exception {
        final Map<String, Object> hull = renderedAggregation(response);
        // A null map means the response had no "extent" aggregation, or it did not render as a
        // map.
        if (hull == null) {
            return "No outline could be computed for [" + index + "] on field [" + field.name() + "].";
        }
        return describe(hull, index, field, query);
    }

    /** Renders the hull from an already-obtained rendered aggregation. */
    @SuppressWarnings("unchecked")
    String describe(final Map<String, Object> hull, final String index,
                    final GeometryFields.Field field, final String query) throws Exception {
        // A missing or non-map properties entry becomes an empty map, so count reads 0 and the
        // reply says nothing matched.
        final Map<String, Object> properties = hull.get("properties") instanceof Map<?, ?> propertyMap
                ? (Map<String, Object>) propertyMap : Map.of();
        final Map<String, Object> geometry = hull.get("geometry") instanceof Map<?, ?> geometryMap
                ? (Map<String, Object>) geometryMap : null;

        // A missing or non-numeric count counts as 0.
        final long count = properties.get("count") instanceof Number countNumber ? countNumber.longValue() : 0L;

        // For index "parks", field "geom" and query "status:open" the scope reads "[parks] on
        // field [geom] for [status:open]".
        final StringBuilder scope = new StringBuilder("[").append(index).append("] on field [")
                .append(field.name()).append("]");
        if (query != null && !query.isBlank()) {
            scope.append(" for [").append(query).append("]");
        }

        // Either a missing geometry or a zero count gives the nothing-matched reply, and no
        // GeoJSON is appended.
        if (geometry == null || count == 0L) {
            return "Nothing in " + scope + " matched, so there is no area to outline.";
        }

        final StringBuilder answer = new StringBuilder();
        // A missing type renders as the text "null" and so falls into the polygon branch below.
        final String type = String.valueOf(geometry.get("type"));
        final Object vertices = properties.get("vertices");

        answer.append("The outline of ").append(scope).append(" encloses ").append(count)
                .append(count == 1 ? " value" : " values");

        // A hull of one distinct location is a Point and collinear values give a LineString; every
        // other type is described as a polygon.
        switch (type) {
            case "Point" -> answer.append(". It is a single point: one location, which encloses no area.\n");
            case "LineString" -> answer.append(". It is a line: every value lies on one straight line, "
                    + "which encloses no area.\n");
            default -> {
                answer.append(" in a polygon");
                // The corner count is added only when vertices is numeric, and intValue truncates
                // it.
                if (vertices instanceof Number verticesNumber) {
                    answer.append(" with ").append(verticesNumber.intValue()).append(" corners");
                }
                answer.append(".\n");
                answer.append("It is the outer boundary of where they are and includes the empty ground between "
                        + "them; it says nothing about how much of that area they cover.\n");
            }
        }

        // Only an explicit false adds the warning; a missing exact entry adds nothing.
        if (Boolean.FALSE.equals(properties.get("exact"))) {
            answer.append("It is NOT exact: it was built from shape bounding boxes or reduced to fit a vertex "
                    + "budget, so it is guaranteed to contain every value but may be larger than their true outline.\n");
        }

        // Re-wrap the rendered geometry as a GeoJSON Feature, so a map can add it directly.
        final Map<String, Object> feature = new LinkedHashMap<>();
        // The LinkedHashMap keeps type, geometry and properties in that order in the serialized
        // JSON, and properties carry count, vertices and exact exactly as rendered.
        feature.put("type", "Feature");
        feature.put("geometry", geometry);
        feature.put("properties", properties);

        // The GeoJSON is always the last part of the reply and follows GEOJSON_PREFIX, so a reader
        // can split on that prefix.
        answer.append(GEOJSON_PREFIX).append(XContentFactory.jsonBuilder().map(feature).toString());

        return answer.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> renderedAggregation(final SearchResponse response) throws Exception {
        // Checking for the aggregation before rendering means a response without "extent" yields
        // null, which describe reports as no outline computed.
        if (response.getAggregations() == null || response.getAggregations().get("extent") == null) {
            return null;
        }
        final Object aggregation = Aggregations.rendered(response).get("extent");
        // Any rendered value that is not a map is treated as absent.
        return aggregation instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
    }

    // === Factory ===

    public static class Factory implements Tool.Factory<ConvexHullTool> {
        private Client client;
        private NamedXContentRegistry xContentRegistry;
        /**
         * Created on first getInstance call; later calls return the same factory.
         */
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // The second null check inside the lock keeps two threads that both saw null from
            // creating two factories.
            synchronized (ConvexHullTool.class) {
                if (INSTANCE != null) {
                    return INSTANCE;
                }
                INSTANCE = new Factory();
                return INSTANCE;
            }
        }

        /**
         * Must run before create; tools created earlier keep the values they were given, and tools
         * created before any init get null.
         */
        public void init(final Client client, final NamedXContentRegistry xContentRegistry) {
            this.client = client;
            this.xContentRegistry = xContentRegistry;
        }

        @Override
        public ConvexHullTool create(final Map<String, Object> params) {
            // Every tool shares the client and registry from the latest init and starts with the
            // default name and description.
            return new ConvexHullTool(client, xContentRegistry);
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
            // The schema names the three parameter keys and, like validate, requires only index.
            final Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of(
                    "type", "object",
                    "properties", Map.of(
                            INDEX_PARAM, Map.of("type", "string",
                                    "description", "the index holding the features"),
                            FIELD_PARAM, Map.of("type", "string",
                                    "description", "the geometry field, if known; discovered otherwise"),
                            QUERY_PARAM, Map.of("type", "string",
                                    "description", "a search phrase to narrow what is outlined")),
                    "required", List.of(INDEX_PARAM)));
            // strict false goes out with the schema alongside input_schema.
            schema.put("strict", false);
            return schema;
        }
    }
}
