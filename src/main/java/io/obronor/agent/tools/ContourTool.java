/*
 * Answers "where is it concentrated" questions by turning a contour aggregation over a geometry
 * field into a plain-text description. run first resolves the geometry field through
 * GeometryFields.discover. When a weight field is given without usable levels, it sends a
 * profiling search (distribution, distributionBody) and turns the result into levels with derive.
 * contour then builds the main request through search and body and hands the response to describe.
 * Both requests are built as JSON text and parsed into a SearchRequest by request. Most problems
 * reach the listener as explanatory text through onResponse; only discovery errors and exceptions
 * thrown inside describe go to onFailure.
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
import java.util.Locale;
import java.util.Map;

/**
 * Finds where a geometry field is <em>concentrated</em> &mdash; the shape behind "where is the
 * busiest area", "show me the hotspots", "where do readings run high" &mdash; through a
 * {@code contour} aggregation.
 *
 * <p>Without a {@code weight_field} the regions enclose the densest areas, traced at percentages
 * of peak density or at the levels given. With one, the average of that field in each cell is
 * contoured instead; when no levels are given along with it, the field's distribution is profiled
 * first (one extra search for its percentiles and stats) and the levels are read off at its
 * median, upper quartile and top decile.
 *
 * <p>The tool returns a description of the regions in words, not their geometry.
 */
@ToolAnnotation(ContourTool.TYPE)
public class ContourTool implements Tool {

    /**
     * NAME seeds the per-instance name, which setName can replace. TYPE is also the key in the
     * ToolAnnotation on the class and the default type the factory reports.
     */
    public static final String NAME = "FindConcentrations";
    public static final String TYPE = "ContourTool";
    public static final String VERSION = "v1.0";

    /**
     * Keys read from the run parameter map. The same constants name the properties of the input
     * schema in Factory.getDefaultAttributes, so the two stay in step.
     */
    public static final String INDEX_PARAM = "index";
    public static final String FIELD_PARAM = "field";
    public static final String QUERY_PARAM = "query";
    public static final String WEIGHT_PARAM = "weight_field";
    public static final String LEVELS_PARAM = "levels";
    public static final String PERCENT_PARAM = "percent";
    public static final String PRECISION_PARAM = "precision";

    /**
     * Density percentages used when the percent parameter is absent or blank. percents parses this
     * the same way as caller input, and the schema description quotes it.
     */
    static final String DEFAULT_PERCENT = "50,75,90";

    /**
     * The percentiles the weight field is profiled at; each becomes a level when no levels are
     * given.
     */
    static final double[] DERIVED_PERCENTILES = {50, 75, 90};

    /**
     * Default description that tells the calling model when to pick this tool.
     * Factory.getDefaultDescription returns it unchanged.
     */
    private static final String DEFAULT_DESCRIPTION = """
        Use this tool to find where something is concentrated — hotspots, density, where activity clusters \
        — or where a measured value runs high. Give it an index and optionally a search phrase, and it returns \
        nested regions enclosing the densest areas, each with the share of the peak it represents and how many \
        documents fall inside it. Give it a numeric weight_field as well and it contours the average of that \
        field instead, at the levels you give or, without them, at the field's own median, upper quartile and \
        top decile. Use it for "where is it worst", "where is the busiest area", "show me the hotspots", "where \
        are readings highest". Do not use it to list individual features — FindFeatures does that — and do not \
        use it to get a single bounding box.""";

    /**
     * Both start at the defaults and change only through the setters.
     */
    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;

    /**
     * Set only by setAttributes and null until then; getAttributes returns it as is.
     */
    private Map<String, Object> attributes;

    /**
     * Both come from the Factory at creation. client runs every search, and xContentRegistry is
     * used only by request to parse the JSON bodies.
     */
    private final Client client;
    private final NamedXContentRegistry xContentRegistry;

    /**
     * Package-private, so code outside this package gets instances from Factory.create.
     */
    ContourTool(final Client client, final NamedXContentRegistry xContentRegistry) {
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

    /**
     * Only the index is required; field, query and the other parameters are optional. A blank
     * index counts as missing.
     */
    @Override
    public boolean validate(final Map<String, String> parameters) {
        return parameters != null
            && parameters.get(INDEX_PARAM) != null
            && !parameters.get(INDEX_PARAM).isBlank();
    }

    /**
     * The casts to T are unchecked: every answer passed to onResponse is a String, so T has to
     * accept one.
     */
    @Override
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        final String index = parameters.get(INDEX_PARAM);
        final String query = parameters.get(QUERY_PARAM);

        // Discovery picks the geometry field to measure: the named one if the caller gave field,
        // otherwise one found in the index among GEOMETRY_TYPES. The callback receives null when
        // there is none.
        GeometryFields.discover(
            client,
            index,
            parameters.get(FIELD_PARAM),
            GeometryFields.GEOMETRY_TYPES,
            ActionListener.wrap(
                field -> {
                    // A missing geometry field is reported as an answer, not an error, so the
                    // caller can read why nothing was measured.
                    if (field == null) {
                        listener.onResponse(
                            (T) ("No geometry field found in ["
                                + index
                                + "], so there is nothing in it whose density can be measured.")
                        );
                        return;
                    }

                    // Trimmed, or null when blank, so an empty weight_field parameter behaves like
                    // an absent one.
                    final String weightField = blankToNull(parameters.get(WEIGHT_PARAM));

                    // Levels are derived from the data only when a weight field is given and the
                    // caller did not already say what the thresholds are.
                    if (weightField != null && levels(parameters.get(LEVELS_PARAM)) == null) {
                        // levels also returns null when the caller's levels fail to parse. So
                        // levels="10,x" with a weight field falls through to derivation instead of
                        // being reported.
                        final SearchRequest request;
                        try {
                            // Building the profiling request can throw while its body is parsed.
                            // That becomes a text answer, and the return keeps the contour from
                            // running without levels.
                            request = distribution(index, weightField, query);
                        } catch (Exception e) {
                            listener.onResponse(
                                (T) ("Could not read the values of [" + weightField + "] in [" + index + "] to choose levels from: " + e.getMessage())
                            );
                            return;
                        }
                        // The two searches are chained: the contour search is sent only from
                        // inside this callback, after derive has produced levels.
                        client.search(
                            request,
                            ActionListener.wrap(response -> {
                                // derive reads the stats and percentiles under the names
                                // distributionBody gave them, range and values.
                                final Derived derived = derive(Aggregations.rendered(response), weightField);
                                // A null ladder means derive could not choose levels. Its reason
                                // becomes the whole answer, and no contour search is sent.
                                if (derived.levels() == null) {
                                    // The reason explains why no levels could be derived.
                                    listener.onResponse((T) derived.reason());
                                    return;
                                }
                                // The whole Derived is passed, not only its levels, so describe
                                // can report the percentiles and the value range the levels came
                                // from.
                                contour(index, field, parameters, derived, listener);
                            }, e -> listener.onResponse(
                                (T) ("Could not read the values of [" + weightField + "] in [" + index + "] to choose levels from: " + e.getMessage()
                                    + ". Call again with levels, the values of [" + weightField + "] to trace, as in levels=\"10,20,30\".")
                            ))
                        );
                        // Without this return the contour below would also run, with no derived
                        // levels.
                        return;
                    }
                    // Reached with caller levels, with no weight field, or both. A null Derived
                    // makes body use the caller's levels or fall back to percentages of peak.
                    contour(
                        index,
                        field,
                        parameters,
                        null,
                        listener
                    );
                },
                listener::onFailure
            )
        );
    }

    /** Runs the contour and describes it. */
    private <T> void contour(
        final String index,
        final GeometryFields.Field field,
        final Map<String, String> parameters,
        final Derived derived,
        final ActionListener<T> listener
    ) {
        // The phrase is read here only for describe, which repeats it in the answer; body reads it
        // from parameters itself.
        final String query = parameters.get(QUERY_PARAM);
        final SearchRequest search;
        try {
            // search throws on a non-numeric percent value, because percents uses
            // Double.parseDouble, or on a body that fails to parse. Both become a text answer
            // naming the index and the field.
            search = search(
                index,
                field,
                parameters,
                derived == null ? null : derived.levels()
            );
        } catch (Exception e) {
            listener.onResponse(
                (T) ("Could not measure concentration in [" + index + "] on field [" + field.name() + "]: " + e.getMessage())
            );
            return;
        }

        client.search(
            search,
            ActionListener.wrap(
                response -> {
                    // Exceptions thrown while describing, for instance by Aggregations.rendered,
                    // go to onFailure. Search errors, by contrast, are turned into text below.
                    try {
                        listener.onResponse((T) describe(
                            response,
                            index,
                            field,
                            query,
                            parameters,
                            derived
                        ));
                    } catch (Exception e) {
                        listener.onFailure(e);
                    }
                },
                e -> listener.onResponse(
                    (T) ("Could not measure concentration in ["
                        + index
                        + "] on field ["
                        + field.name()
                        + "]: "
                        + e.getMessage())
                )
            )
        );
    }

    /** Builds the parsed search request: a {@code contour} aggregation over the given field. */
    SearchRequest search(
        final String index,
        final GeometryFields.Field field,
        final Map<String, String> parameters,
        final double[] derivedLevels
    ) throws Exception {
        // derivedLevels only takes effect when the caller gave no parseable levels; body makes
        // that choice.
        return request(index, body(
            field,
            parameters,
            derivedLevels
        ));
    }

    /** The request that produces the data the levels are derived from; see {@link #distributionBody}. */
    SearchRequest distribution(
        final String index,
        final String weightField,
        final String query
    ) throws Exception {
        // Uses the same index, and the same query as the contour, so the levels are read from the
        // documents that will be contoured.
        return request(index, distributionBody(weightField, query));
    }

    /**
     * The request that profiles a value field, so that the levels can be chosen from the data
     * instead of from a number that has to be guessed.
     *
     * <p>One round trip buys both numbers: a {@code stats} aggregation says whether there is any
     * value to contour, and a {@code percentiles} aggregation hands back the points a ladder of
     * levels is read off at without transferring the values themselves. Both run under the same
     * {@code query} as the contour.
     *
     * <p>{@code size: 0} because no documents are asked for.
     */
    String distributionBody(final String weightField, final String query) throws Exception {
        final XContentBuilder body = XContentFactory.jsonBuilder();
        body.startObject();
        body.field("size", 0);
        // Same query section as the contour body, so the profile covers exactly the documents that
        // will be contoured.
        query(body, query);
        body.startObject("aggs");
        // The percentiles aggregation is named values and the stats aggregation range. derive
        // looks them up by these names, so renaming either here stops levels from being derived.
        body.startObject("values").startObject("percentiles")
            .field("field", weightField)
            .array("percents", DERIVED_PERCENTILES)
        .endObject().endObject();
        body.startObject("range").startObject("stats").field("field", weightField).endObject().endObject();
        body.endObject();
        body.endObject();
        return body.toString();
    }

    /**
     * Turns a JSON body into a SearchRequest for a single index. The registry is handed to the
     * parser for the named sections of the body.
     */
    private SearchRequest request(final String index, final String json) throws Exception {
        // Parses the JSON body into a search source.
        final SearchSourceBuilder source = new SearchSourceBuilder();
        // try-with-resources closes the parser even when parseXContent throws. The exception still
        // propagates, and the callers turn it into a text answer.
        try (
            XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
                xContentRegistry,
                LoggingDeprecationHandler.INSTANCE,
                json
            )
        ) {
            source.parseXContent(parser);
        }
        // lenientExpandOpen tolerates unavailable indices and wildcards that match nothing,
        // instead of failing the request outright.
        return new SearchRequest(new String[] { index })
            .indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(source);
    }

    /**
     * The query section both the profile and the contour carry: a {@code query_string} for a
     * search phrase, {@code match_all} otherwise.
     */
    private static void query(final XContentBuilder body, final String query) throws Exception {
        // A blank phrase is treated like no phrase at all, and every document matches.
        body.startObject("query");
        if (query != null && !query.isBlank()) {
            body.startObject("query_string").field("query", query).endObject();
        } else {
            body.startObject("match_all").endObject();
        }
        body.endObject();
    }

    /**
     * Chooses the levels from the profile of the weight field, or gives the reason none could be
     * chosen.
     */
    static Derived derive(final Map<String, Object> aggregations, final String weightField) {
        // Missing or non-map sections fall back to empty maps, so the count check below rejects
        // them instead of the code throwing on a cast or null.
        final Map<String, Object> stats = aggregations.get("range") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        // The percentile values are expected one level deeper, under a values key inside the
        // values aggregation.
        final Map<String, Object> values = aggregations.get("values") instanceof Map<?, ?> outer
            && outer.get("values") instanceof Map<?, ?> inner ? (Map<String, Object>) inner : Map.of();

        // A count of 0 means no matched document carries the field. A missing stats section also
        // ends up here.
        final long count = stats.get("count") instanceof Number n ? n.longValue() : 0;
        if (count == 0) {
            return new Derived(null, null, Double.NaN, Double.NaN,
                "No document matched carries a value in [" + weightField
                    + "], so there is no average to contour. Check the field name, or contour density by leaving weight_field out."
            );
        }

        // number turns a missing or non-numeric min or max into NaN.
        final double min = number(stats.get("min"));
        final double max = number(stats.get("max"));
        // Example: values 7, 7 and 7 give min 7 and max 7, and the answer reads "Every value of
        // [x] is 7".
        if (min == max) {
            // Every value is the same, so the average is uniform and there is no contour here.
            return new Derived(null, null, min, max,
                "Every value of [" + weightField + "] is " + format(min) + ", so its average is the same everywhere and there is no contour to draw."
            );
        }

        // Ascending by level. Two percentiles can land on one value, and equal thresholds describe
        // one boundary, so only the first percentile at each level is kept.
        final java.util.TreeMap<Double, Double> ladder = new java.util.TreeMap<>();
        // Keys are String.valueOf of each percentile, so 50 is looked up as "50.0". A missing key
        // gives NaN and is skipped.
        for (final double percentile : DERIVED_PERCENTILES) {
            final double level = number(values.get(String.valueOf(percentile)));
            // Example: percentiles 50→12, 75→12 and 90→20 give the ladder {12: 50, 20: 90}. 12 is
            // reported as the median, and the upper quartile is dropped.
            if (!Double.isNaN(level) && !ladder.containsKey(level)) {
                ladder.put(level, percentile);
            }
        }
        // Reached when every percentile is missing or NaN. The reason suggests the observed min
        // and max as levels to pass.
        if (ladder.isEmpty()) {
            return new Derived(null, null, min, max,
                "The values of [" + weightField + "] could not be summarised to choose levels from. "
                    + "Call again with levels, the values of [" + weightField + "] to trace, as in levels=\""
                    + format(min) + "," + format(max) + "\"."
            );
        }
        // TreeMap iterates in ascending key order, so levels come out sorted. percentiles stays
        // aligned with levels index by index, which levelsText relies on.
        final double[] levels = ladder.keySet().stream().mapToDouble(Double::doubleValue).toArray();
        final double[] percentiles = ladder.values().stream().mapToDouble(Double::doubleValue).toArray();
        // reason is null exactly when levels are present; run checks levels for null to choose the
        // error path.
        return new Derived(levels, percentiles, min, max, null);
    }

    /**
     * NaN marks absent or non-numeric values, so callers can test for them in one way with
     * Double.isNaN.
     */
    private static double number(final Object value) {
        return value instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    /**
     * Whole numbers under 1e15 print without a decimal point, so 12.0 prints as 12. Other values
     * get four significant digits: 3.14159 prints as 3.142 and 1234567.5 as 1.235e+06. Locale.ROOT
     * keeps the decimal separator a dot.
     */
    private static String format(final double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15
            ? String.valueOf((long) value)
            : String.format(Locale.ROOT, "%.4g", value);
    }

    /** Treats a blank parameter as absent. */
    private static String blankToNull(final String value) {
        // Non-blank values are trimmed, so " price " and "price" name the same field.
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** The request body, without levels that could only have come from the data. */
    String body(
        final GeometryFields.Field field,
        final Map<String, String> parameters
    ) throws Exception {
        // Builds a body from parameters alone. With no derived levels, a weight field without
        // caller levels falls back to percentages of peak.
        return body(field, parameters, null);
    }

    /**
     * Builds the contour body. {@code size} is 0 because the regions are the answer and the
     * documents they summarise are not.
     *
     * <p>Levels resolve in this order: levels the caller supplied, then levels derived from the
     * weight field's own distribution, then percentages of peak density.
     */
    String body(
        final GeometryFields.Field field,
        final Map<String, String> parameters,
        final double[] derivedLevels
    ) throws Exception {
        final XContentBuilder body = XContentFactory.jsonBuilder();
        body.startObject();
        body.field("size", 0);
        // Asks for an exact total hit count.
        body.field("track_total_hits", true);

        // Same query helper as the profile, reading the phrase from parameters.
        query(
            body,
            parameters.get(QUERY_PARAM)
        );

        // The aggregation is named concentration; renderedAggregation looks it up under that name.
        body.startObject("aggs").startObject("concentration").startObject("contour");
        body.field("field", field.name());
        final String weightField = blankToNull(parameters.get(WEIGHT_PARAM));
        // Caller levels win over derived ones. Because levels returns null for unparseable input,
        // a bad list silently gives way to derivedLevels or to percentages.
        final double[] given = levels(parameters.get(LEVELS_PARAM));
        final double[] levels = given != null ? given : derivedLevels;
        // value_field switches the aggregation from document density to the average of that field.
        if (weightField != null) {
            body.field("value_field", weightField);
        }
        // Only one of levels and percent is ever sent. Whenever explicit or derived levels exist,
        // the percent parameter is ignored.
        if (levels != null) {
            body.array("levels", levels);
        } else {
            body.startArray("percent");
            // percents throws NumberFormatException on input such as "50,high". contour catches it
            // and reports it as text.
            for (final double percent : percents(parameters.get(PERCENT_PARAM))) {
                body.value(percent);
            }
            body.endArray();
        }
        // A blank or non-integer precision is left out of the body.
        final Integer precision = integer(parameters.get(PRECISION_PARAM));
        if (precision != null) {
            body.field("precision", precision);
        }
        // Closes contour, concentration and aggs in that order; the root object closes next.
        body.endObject().endObject().endObject();

        body.endObject();
        return body.toString();
    }

    /** Describes the concentration the aggregation found. */
    String describe(
        final SearchResponse response,
        final String index,
        final GeometryFields.Field field,
        final String query,
        final Map<String, String> parameters,
        final Derived derived
    ) throws Exception {
        // Null when the response carries no concentration aggregation or the aggregation does not
        // render as a map.
        final Map<String, Object> contour = renderedAggregation(response);
        if (contour == null) {
            return "No concentration could be measured in [" + index + "] on field [" + field.name() + "].";
        }
        // weight_field is re-read with the same trimming as in body, so the wording matches what
        // was requested.
        return describe(
            contour,
            index,
            field,
            query,
            blankToNull(parameters.get(WEIGHT_PARAM)),
            derived
        );
    }

    /** Describes a density contour, with no weight field and no derived levels. */
    String describe(
        final Map<String, Object> contour,
        final String index,
        final GeometryFields.Field field,
        final String query
    ) {
        // Same as the full describe with no weight field and no Derived, which selects the density
        // wording throughout.
        return describe(
            contour,
            index,
            field,
            query,
            null,
            null
        );
    }

    /**
     * Builds the answer in sections: a headline count, notes on what was contoured and how the
     * levels were chosen, precision and dropped documents, then one line per region in the order
     * the features are listed.
     */
    String describe(
        final Map<String, Object> contour,
        final String index,
        final GeometryFields.Field field,
        final String query,
        final String weightField,
        final Derived derived
    ) {
        final StringBuilder answer = new StringBuilder();
        // Missing or mistyped properties and features fall back to empty collections, so a bare
        // result reads as no regions at all.
        final Map<String, Object> properties = contour.get("properties") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        final List<Map<String, Object>> features = contour.get("features") instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();

        // No feature means no region met any threshold. The wording depends on whether an average
        // or density was contoured.
        if (features.isEmpty()) {
            if (weightField != null) {
                return "No area in [" + index + "] on field [" + field.name() + "] has an average ["
                    + weightField + "] reaching any of the levels traced"
                    + (derived != null ? " (" + levelsText(derived) + ")" : "") + ".";
            }
            return "Nothing in [" + index + "] on field [" + field.name() + "] is concentrated anywhere; no region reached a threshold.";
        }

        // Example: 3 features for query fire give "3 regions of concentration were found in [idx]
        // on field [geom] for [fire]."
        answer.append(features.size())
            .append(features.size() == 1 ? " region of concentration was found in [" : " regions of concentration were found in [")
            .append(index).append("] on field [").append(field.name()).append("]");
        if (query != null && !query.isBlank()) {
            answer.append(" for [").append(query).append("]");
        }
        answer.append(".\n");

        if (weightField != null) {
            answer.append("The regions contour the average of [").append(weightField)
                .append("] in each cell, not the density of documents.\n");
            // derived is non-null only when run derived the levels, so this note never appears
            // when the caller supplied them.
            if (derived != null) {
                answer.append("No levels were given, so they were derived from the data: ")
                    .append(levelsText(derived))
                    .append(", from values ranging ").append(format(derived.min()))
                    .append(" to ").append(format(derived.max()))
                    .append(". Pass levels to trace other values.\n");
            }
        }
        final Object resolution = properties.get("resolution");
        answer.append("The measurement is exact across shards — merging tallies involves no interpolation")
            .append(" — but region boundaries are quantised to the grid");
        // The precision is named only when resolution is a positive number; otherwise the sentence
        // goes on without it.
        if (resolution instanceof Number n && n.intValue() > 0) {
            answer.append(" at precision ").append(n.intValue());
        }
        answer.append(", so they are accurate to a cell rather than to a point.\n");
        final Object dropped = properties.get("dropped");
        // Zero or missing dropped adds nothing. Any positive count warns that the regions do not
        // cover all matched documents.
        if (dropped instanceof Number n && n.longValue() > 0) {
            answer.append(n.longValue())
                .append(" documents fell outside the cell budget and are in NO region below.")
                .append(" The regions therefore describe most of the data, not all of it.\n");
        }
        answer.append('\n');

        for (final Map<String, Object> feature : features) {
            final Map<String, Object> band = feature.get("properties") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            answer.append("- ");
            final Object percent = band.get("percent");
            final Object value = band.get("value");
            // percent is checked first, so a band that carries both percent and value is described
            // by its share of peak. %.0f rounds 50.4 to 50.
            if (percent instanceof Number p) {
                answer.append(String.format(Locale.ROOT, "the area above %.0f%% of peak density", p.doubleValue()));
            } else if (weightField != null && value instanceof Number v) {
                // With a weight field, the band's value is an average of that field, not a
                // density.
                answer.append("where the average [").append(weightField).append("] is at least ")
                    .append(format(v.doubleValue()));
            } else if (value instanceof Number v) {
                // Without a weight field, a value is read as documents per square kilometre,
                // matching the levels schema text.
                answer.append("where density is at least ").append(format(v.doubleValue())).append(" documents per square kilometre");
            } else {
                // Fallback for a band with neither percent nor value. It shows the band's index,
                // or ? when that is absent.
                answer.append("a region at level ").append(band.getOrDefault("index", "?"));
            }
            final Object count = band.get("count");
            if (count instanceof Number c) {
                // Printed with %.0f, so a count of 1234.0 shows as 1234.
                answer.append(String.format(Locale.ROOT, ", holding %.0f documents", c.doubleValue()));
            }
            answer.append('\n');
        }

        answer.append("\nThe regions are nested: each encloses the ones above it in this list.\n");
        return answer.toString();
    }

    /**
     * Pulls the contour out of a response through {@link Aggregations#rendered}, or {@code null}
     * when the response has none.
     */
    private static Map<String, Object> renderedAggregation(
        final SearchResponse response
    ) throws Exception {
        // Checks the raw aggregations first, so Aggregations.rendered is called only when a
        // concentration aggregation exists.
        if (response.getAggregations() == null || response.getAggregations().get("concentration") == null) {
            return null;
        }
        final Object aggregation = Aggregations.rendered(response).get("concentration");
        return aggregation instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    /** The percentages of peak density to trace at, {@link #DEFAULT_PERCENT} when none are given. */
    static double[] percents(final String raw) {
        // Missing or blank input falls back to DEFAULT_PERCENT. Unlike levels, a non-number throws
        // instead of returning null, and so does an empty entry as in "50,,90".
        final String value = raw == null || raw.isBlank() ? DEFAULT_PERCENT : raw;
        final String[] parts = value.split(",");
        final double[] percents = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            percents[i] = Double.parseDouble(parts[i].trim());
        }
        return percents;
    }

    /**
     * Comma-separated level values for the aggregation, sorted and without duplicates. Returns
     * {@code null} when none are given or one of them is not a number.
     */
    static double[] levels(final String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Example: " 30, 10,,20,10" is trimmed, loses its empty entry, is sorted and
            // deduplicated, giving [10, 20, 30]; "10,x" gives null. Input of only commas yields an
            // empty array, not null.
            return java.util.Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .mapToDouble(Double::parseDouble)
                .sorted()
                .distinct()
                .toArray();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The levels that were chosen, as numbers and with the percentile each was read at. */
    static String levelsText(final Derived derived) {
        // Example: levels [12, 15, 20] with percentiles [50, 75, 90] give "traced at 12 (the
        // median), 15 (the upper quartile) and 20 (the top decile)". With two levels, only " and "
        // joins them.
        final StringBuilder text = new StringBuilder("traced at ");
        for (int i = 0; i < derived.levels().length; i++) {
            if (i > 0) {
                // The last item is joined with "and", earlier ones with commas.
                text.append(i == derived.levels().length - 1 ? " and " : ", ");
            }
            // percentiles is indexed in step with levels, as derive builds them.
            final double percentile = derived.percentiles()[i];
            // Only 50, 75 and 90 have names; any other percentile prints as a number, so 95
            // becomes "95th percentile".
            text.append(format(derived.levels()[i])).append(" (")
                .append(
                    percentile == 50 ? "the median"
                    : percentile == 75 ? "the upper quartile"
                    : percentile == 90 ? "the top decile"
                    : format(percentile) + "th percentile"
                )
                .append(")");
        }
        return text.toString();
    }

    /**
     * Same null-on-blank-or-bad rule as levels, so a precision such as "fine" is left out of the
     * body.
     */
    private static Integer integer(final String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The levels chosen from the weight field's distribution: an ascending ladder of values and
     * the percentile each was drawn from, or the reason none could be.
     */
    record Derived(double[] levels, double[] percentiles, double min, double max, String reason) {}

    /**
     * A shared factory. init has to run before create, because create passes whatever client and
     * registry init last stored, and both are null before that.
     */
    public static class Factory implements Tool.Factory<ContourTool> {

        private Client client;
        private NamedXContentRegistry xContentRegistry;

        private static Factory INSTANCE;

        /**
         * Creates the single Factory lazily. The second check inside the lock keeps two threads
         * from each creating one.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (ContourTool.class) {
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
        public ContourTool create(final Map<String, Object> params) {
            // Every call makes a fresh tool from the stored client and registry; params is not
            // read.
            return new ContourTool(client, xContentRegistry);
        }

        @Override
        public String getDefaultDescription() {
            return ContourTool.DEFAULT_DESCRIPTION;
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return VERSION;
        }

        /**
         * Describes the run parameters as an object schema whose property names are the parameter
         * constants. Only index is listed as required.
         */
        @Override
        public Map<String, Object> getDefaultAttributes() {
            final Map<String, Object> schema = new LinkedHashMap<>();
            schema.put(
                "input_schema",
                Map.of(
                    "type",
                    "object",
                    "properties",
                    Map.of(
                        INDEX_PARAM,
                        Map.of("type", "string", "description", "the index holding the data"),
                        FIELD_PARAM,
                        Map.of("type", "string", "description", "the geometry field, if known; discovered otherwise"),
                        QUERY_PARAM,
                        Map.of("type", "string", "description", "a search phrase to narrow what is measured"),
                        WEIGHT_PARAM,
                        Map.of(
                            "type",
                            "string",
                            "description",
                            "a numeric field whose average to contour instead of document density"
                        ),
                        LEVELS_PARAM,
                        Map.of(
                            "type",
                            "string",
                            "description",
                            "values to trace, comma separated: of the weight field's average with weight_field (derived from the data when omitted), "
                                + "otherwise documents per square kilometre"
                        ),
                        PERCENT_PARAM,
                        Map.of(
                            "type",
                            "string",
                            "description",
                            "density thresholds as percentages of peak, comma separated, default "
                                + DEFAULT_PERCENT
                                + "; ignored when levels or weight_field are given"
                        ),
                        PRECISION_PARAM,
                        Map.of("type", "string", "description", "how fine the lattice is; higher is finer and slower")
                    ),
                    "required",
                    List.of(INDEX_PARAM)
                )
            );
            schema.put("strict", false);
            return schema;
        }
    }
}
