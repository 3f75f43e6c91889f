/*
 * Answers a tool call by finding a geometry field in the given index, searching that index for
 * matching documents, and returning a plain-text answer. run first asks GeometryFields.discover
 * for the field, then builds the request with search(), sends it through the client, and turns the
 * response into text with describe(), which draws on extent() and tileUrl(). Every answer and
 * every error goes to the one listener passed to run. Factory keeps the client and registry stored
 * by init and hands them to each tool it creates, so init has to come before create.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.common.Strings;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.search.SearchHit;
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

import org.apache.lucene.search.TotalHits;

/**
 * Answers "where are these documents": how many match, the extent they
 * cover, a sample of them, and a tile URL a map can draw all of them from.
 */
@ToolAnnotation(GeoLayerTool.TYPE)
public class GeoLayerTool implements Tool {

    /**
     * NAME is only the starting value of name, which setName can replace; TYPE and VERSION are
     * fixed and are what the annotation and factory report.
     */
    public static final String NAME = "FindFeatures";
    public static final String TYPE = "GeoLayerTool";
    public static final String VERSION = "v1.0";

    public static final String INDEX_PARAM = "index";
    public static final String FIELD_PARAM = "field";
    public static final String QUERY_PARAM = "query";
    public static final String SAMPLE_PARAM = "sample";

    /**
     * sample() keeps the listing size between 0 and MAX_SAMPLE and uses DEFAULT_SAMPLE when the
     * parameter is absent or not an integer.
     */
    static final int DEFAULT_SAMPLE = 10;
    static final int MAX_SAMPLE = 50;

    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to find where things are on a map. Give it an index, and optionally a search "
            + "phrase, and it returns how many features match, the geographic extent they cover, a few "
            + "of them as GeoJSON, and a vector tile URL a map can draw all of them from. It states "
            + "whether the features it lists are all of them or only a sample. Use it for questions "
            + "about location, extent, or what lies within an area. Do not use it for routing between "
            + "two places.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Stays null until setAttributes is called; getAttributes returns whatever was set.
     */
    private Map<String, Object> attributes;

    private final Client client;
    private final NamedXContentRegistry xContentRegistry;

    /**
     * Package-private, so outside this package tools are made through Factory.create.
     */
    GeoLayerTool(final Client client, final NamedXContentRegistry xContentRegistry) {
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

    @Override
    public boolean validate(Map<String, String> parameters) {
        // Only the index is required; field, query and sample may all be missing, and each has its
        // own fallback in run.
        return parameters != null && parameters.get(INDEX_PARAM) != null && !parameters.get(INDEX_PARAM).isBlank();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        String index = parameters.get(INDEX_PARAM);
        String query = parameters.get(QUERY_PARAM);
        // For example "75" gives 50, "-3" gives 0, " 20 " gives 20, and "abc" gives 10.
        int sample = sample(parameters);

        GeometryFields.discover(client, index, parameters.get(FIELD_PARAM), GeometryFields.GEOMETRY_TYPES,
            ActionListener.wrap(field -> {
                // A missing geometry field is sent as a normal text answer rather than as a
                // failure, so the caller still gets a reply it can read.
                if (field == null) {
                    listener.onResponse((T) ("No geometry field found in [" + index
                        + "], so it holds nothing that can be placed on a map."));
                    return;
                }

                SearchRequest request;
                try {
                    // The extent aggregation is only requested when the discovered field reports
                    // itself as geographic.
                    request = search(index, field, query, sample, field.geographic());
                } catch (Exception e) {
                    // If the request with an extent cannot be built, the matches alone are asked for.
                    try {
                        request = search(index, field, query, sample, false);
                    } catch (Exception fatal) {
                        listener.onFailure(fatal);
                        return;
                    }
                }

                // describe runs inside a try so that an error while formatting the answer reaches
                // onFailure instead of escaping the search callback.
                client.search(request, ActionListener.wrap(response -> {
                    try {
                        listener.onResponse((T) describe(response, index, field, query));
                    } catch (Exception e) {
                        listener.onFailure(e);
                    }
                }, listener::onFailure));
            }, listener::onFailure));
    }

    /**
     * The body is written as JSON and then parsed into a SearchSourceBuilder with the registry, so
     * the request matches what the same JSON body would produce.
     */
    SearchRequest search(String index, GeometryFields.Field field, String query, int sample, boolean withExtent)
        throws Exception {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        // A sample of 0 still returns the total and the extent, just with no hits to list.
        builder.field("size", sample);
        // Without this the total is only a lower bound.
        builder.field("track_total_hits", true);

        builder.startObject("query");
        if (query != null && !query.isBlank()) {
            builder.startObject("query_string").field("query", query).endObject();
        } else {
            builder.startObject("match_all").endObject();
        }
        builder.endObject();

        // The geometry is returned through "fields" rather than within the source.
        builder.startObject("_source").array("excludes", field.name()).endObject();
        // Excluding the geometry from _source keeps large shapes out of each printed source map;
        // describe reads the geometry from hit.field and prints only its first value.
        builder.startArray("fields").value(field.name()).endArray();

        if (withExtent) {
            // The aggregation is named "extent", which is the key extent() looks up.
            builder.startObject("aggs").startObject("extent").startObject("geo_bounds")
                .field("field", field.name())
                .endObject().endObject().endObject();
        }

        builder.endObject();

        SearchSourceBuilder source = new SearchSourceBuilder();
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
            .createParser(xContentRegistry, LoggingDeprecationHandler.INSTANCE, builder.toString())) {
            source.parseXContent(parser);
        }
        // The search targets only the one index, with lenient index options.
        return new SearchRequest(new String[] { index }).indicesOptions(IndicesOptions.lenientExpandOpen()).source(source);
    }

    /**
     * The answer: how many, where, a sample, and the means to all of them.
     */
    String describe(SearchResponse response, String index, GeometryFields.Field field, String query) throws Exception {
        SearchHit[] hits = response.getHits().getHits();
        TotalHits total = response.getHits().getTotalHits();

        StringBuilder answer = new StringBuilder();
        if (total == null) {
            answer.append("An unknown number of features match");
        } else if (total.relation() == TotalHits.Relation.EQUAL_TO) {
            // Exact totals are worded with singular or plural; a lower-bound total such as 10000
            // reads "More than 10000 features match".
            answer.append(total.value()).append(total.value() == 1 ? " feature matches" : " features match");
        } else {
            answer.append("More than ").append(total.value()).append(" features match");
        }
        answer.append(" in index [").append(index).append("] on field [").append(field.name()).append("]");
        if (query != null && !query.isBlank()) {
            answer.append(" for [").append(query).append("]");
        }
        answer.append(".\n");

        String extent = extent(response);
        if (extent != null) {
            answer.append("They cover ").append(extent).append(".\n");
        }

        // The tile URL is given even when no hits come back, since it describes the query and not
        // the sample.
        answer.append("A map can draw all of them from this tile URL: ")
            .append(tileUrl(index, field.name(), query)).append('\n');

        if (hits.length == 0) {
            return answer.append("There are no features to list.\n").toString();
        }

        // A list that is not everything is labelled as a sample, so it is not taken for the full set.
        boolean complete = total != null && total.relation() == TotalHits.Relation.EQUAL_TO && total.value() <= hits.length;
        answer.append('\n')
            .append(complete ? "These are all of them:" : "Listing " + hits.length + " of them as a sample. Do not describe this as the full set:")
            .append('\n');

        for (SearchHit hit : hits) {
            answer.append("- ").append(hit.getId());
            DocumentField values = hit.field(field.name());
            if (values != null && !values.getValues().isEmpty()) {
                // Only the first geometry value is printed; a hit without the field shows just its
                // id and source.
                answer.append(' ').append(values.getValues().get(0));
            }
            Map<String, Object> source = hit.getSourceAsMap();
            if (source != null && !source.isEmpty()) {
                // The rest of the source is printed in the map's own string form.
                answer.append(' ').append(source);
            }
            answer.append('\n');
        }
        return answer.toString();
    }

    @SuppressWarnings("unchecked")
    private String extent(SearchResponse response) throws Exception {
        // This is null when no extent was asked for, either because the field is not geographic or
        // because the fallback request was used.
        if (response.getAggregations() == null || response.getAggregations().get("extent") == null) {
            return null;
        }
        // The rendered aggregations are read as nested maps; anything not shaped as bounds with
        // top_left and bottom_right yields no extent line.
        Object extent = Aggregations.rendered(response).get("extent");
        if (!(extent instanceof Map<?, ?> bounds) || !(bounds.get("bounds") instanceof Map<?, ?> box)) {
            return null;
        }
        Map<String, Object> tl = (Map<String, Object>) box.get("top_left");
        Map<String, Object> br = (Map<String, Object>) box.get("bottom_right");
        if (tl == null || br == null) {
            return null;
        }
        // top_left holds the west longitude and north latitude, and bottom_right the east and
        // south, so the text reads west to east and south to north. For example tl (-74.0, 40.9)
        // and br (-73.7, 40.5) give "longitude -74.0000 to -73.7000, latitude 40.5000 to 40.9000".
        // Locale.ROOT keeps a dot as the decimal mark.
        return String.format(java.util.Locale.ROOT,
            "longitude %.4f to %.4f, latitude %.4f to %.4f",
            ((Number) tl.get("lon")).doubleValue(), ((Number) br.get("lon")).doubleValue(),
            ((Number) br.get("lat")).doubleValue(), ((Number) tl.get("lat")).doubleValue());
    }

    /**
     * The vector tile path for the field; a query, if given, is named as the
     * body to POST with it.
     */
    static String tileUrl(String index, String field, String query) {
        // For example tileUrl("parks", "geom", null) gives "/parks/_mvt/geom/{z}/{x}/{y}", with
        // the placeholders left for the map to fill in.
        StringBuilder url = new StringBuilder("/").append(index)
            .append("/_mvt/").append(field).append("/{z}/{x}/{y}");
        // The query is written into the POST body text as a JSON string.
        if (query != null && !query.isBlank()) {
            // For the query oak the suffix is " -- POST it with
            // {"query":{"query_string":{"query":"oak"}}}", which is the same query_string clause
            // that search() sends.
            url.append(" -- POST it with {\"query\":{\"query_string\":{\"query\":").append(Strings.toJson(query)).append("}}}");
        }
        return url.toString();
    }

    private static int sample(final Map<String, String> parameters) {
        String raw = parameters.get(SAMPLE_PARAM);
        if (raw == null) {
            return DEFAULT_SAMPLE;
        }
        try {
            // The value is trimmed before parsing, and anything above MAX_SAMPLE or below zero is
            // clamped instead of being rejected.
            return Math.max(0, Math.min(MAX_SAMPLE, Integer.parseInt(raw.trim())));
        } catch (NumberFormatException e) {
            return DEFAULT_SAMPLE;
        }
    }

    public static class Factory implements Tool.Factory<GeoLayerTool> {
        private Client client;
        private NamedXContentRegistry xContentRegistry;

        private static Factory INSTANCE;

        /**
         * The first call creates the single Factory while holding the lock on GeoLayerTool.class;
         * later calls return that same instance.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (GeoLayerTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * A later init changes the client and registry only for tools created after it; tools
         * already created keep the ones they were given.
         */
        public void init(Client client, NamedXContentRegistry xContentRegistry) {
            this.client = client;
            this.xContentRegistry = xContentRegistry;
        }

        @Override
        public GeoLayerTool create(Map<String, Object> params) {
            // params is not read; every tool gets the factory's current client and registry.
            return new GeoLayerTool(client, xContentRegistry);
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
            Map<String, Object> attributes = new LinkedHashMap<>();
            // Every parameter is declared as a string because run reads them from a Map<String,
            // String>, and sample() then parses the number itself; index is the only required
            // parameter, matching validate.
            Map<String, Object> inputSchema = Map.of(
                "type", "object",
                "properties", Map.of(
                    INDEX_PARAM, Map.of("type", "string", "description", "the index holding the features"),
                    FIELD_PARAM, Map.of("type", "string", "description", "the geometry field, if known; discovered otherwise"),
                    QUERY_PARAM, Map.of("type", "string", "description", "a search phrase to narrow the features"),
                    SAMPLE_PARAM, Map.of("type", "string", "description", "how many features to list, at most " + MAX_SAMPLE)
                ),
                "required", List.of(INDEX_PARAM)
            );
            attributes.put("input_schema", inputSchema);
            // strict is set to false beside the input schema.
            attributes.put("strict", false);
            return attributes;
        }
    }
}
