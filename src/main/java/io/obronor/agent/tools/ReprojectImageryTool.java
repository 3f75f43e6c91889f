/*
 * Fetches raster scenes from an index through a named search pipeline and reports, as text, which
 * reprojection markings the returned documents carry. run builds the request with search, sends it
 * on the injected client, and hands the response to describe, which uses the markings that marksIn
 * collects across every hit. run expects validate to have passed, since it trims the pipeline
 * value without a null check. Search failures come back to the listener as an explanatory
 * response, while a failure inside describe goes to onFailure. The Factory singleton holds the
 * client set by init and gives it to each tool it creates.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.skylite.core.index.query.QueryBuilders;

/**
 * Fetches imagery that arrives already in the map's coordinate reference system.
 *
 * <h2>The pipeline is imposed, not requested</h2>
 *
 * There is no per-query "warp this" parameter. The search pipeline chooses the
 * projection and the resampling.
 *
 * <h2>What this cannot capture</h2>
 *
 * The tool reports what the search response <em>says</em> the imagery is in.
 * It cannot tell whether the pipeline itself reprojected correctly.
 */
@ToolAnnotation(ReprojectImageryTool.TYPE)
public class ReprojectImageryTool implements Tool {

    /** The per-request tool name. */
    public static final String NAME = "FindReprojectedImagery";

    /** The tool type. */
    public static final String TYPE = "ReprojectImageryTool";

    /** The tool version. */
    public static final String VERSION = "v1.0";

    /**
     * Keys of the parameter map; only index and search_pipeline are required, by both validate and
     * the Factory schema.
     */
    public static final String INDEX_PARAM = "index";
    public static final String PIPELINE_PARAM = "search_pipeline";
    public static final String QUERY_PARAM = "query";
    public static final String SIZE_PARAM = "size";
    public static final String FIELD_PARAM = "image_field";

    /**
     * A handful of scenes, not a stack.
     */
    static final int DEFAULT_SIZE = 5;
    /**
     * size clamps every request to between 1 and this many hits.
     */
    static final int MAX_SIZE = 25;

    /**
     * Suffixes of the fields the reprojection writes beside the image.
     *
     * <p>Their presence is taken as the evidence the reprojection happened.
     */
    static final String CRS_SUFFIX = "_crs";
    /**
     * Matched with endsWith, so keys such as image_crs or rendered_interpolation both count; the
     * truncation marking is matched in marksIn by a literal _truncated suffix rather than a
     * constant.
     */
    static final String INTERPOLATION_SUFFIX = "_interpolation";
    static final String COVERAGE_SUFFIX = "_coverage";

    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to fetch satellite or raster imagery already reprojected "
            + "into the coordinate reference system a map is drawn in, so it can be "
            + "overlaid without being misplaced. Give it the index, the name of a "
            + "search pipeline that carries a raster reprojection, and optionally a "
            + "search phrase, how many scenes, and the field the reprojected image "
            + "lands in. Every answer names the CRS the imagery is now in and how it "
            + "was resampled. Use it for \"get imagery I can overlay\", \"reproject "
            + "these scenes\", \"why is the imagery in the wrong place\". Do not use "
            + "it to find where things are — FindFeatures does that — and do not "
            + "assume imagery fetched any other way is in your map's projection.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    /**
     * Set once from the Factory at construction; every search goes through it, and it is null when
     * the Factory was used before init.
     */
    private final Client client;

    ReprojectImageryTool(Client client) {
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
        // A null map, or a missing or whitespace-only index or pipeline, fails; query, size and
        // image_field are optional.
        if (parameters == null) {
            return false;
        }
        for (String required : List.of(INDEX_PARAM, PIPELINE_PARAM)) {
            if (parameters.get(required) == null || parameters.get(required).isBlank()) {
                return false;
            }
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        // index is passed exactly as given while the pipeline is trimmed; a missing pipeline would
        // throw here before any search is sent.
        String index = parameters.get(INDEX_PARAM);
        String pipeline = parameters.get(PIPELINE_PARAM).trim();

        // The failure branch answers through onResponse, not onFailure, so the model receives a
        // readable message that an empty result does not mean an empty index; only an exception
        // thrown while describing a successful response reaches onFailure.
        client.search(
            search(index, pipeline, parameters),
            ActionListener.wrap(
                (SearchResponse response) -> {
                    try {
                        listener.onResponse((T) describe(response, parameters));
                    } catch (Exception e) {
                        listener.onFailure(e);
                    }
                },
                e -> listener.onResponse((T) (
                    "Could not fetch imagery from [" + index + "] through pipeline [" + pipeline + "]: "
                        + e.getMessage() + "\nNothing was returned, which is not the same as the index holding nothing.\n"
                ))
            )
        );
    }

    SearchRequest search(String index, String pipeline, Map<String, String> parameters) {
        String phrase = parameters.get(QUERY_PARAM);

        // A missing or blank phrase matches every document; otherwise the trimmed phrase becomes a
        // query_string query, so its query syntax applies.
        SearchSourceBuilder source = new SearchSourceBuilder()
            .size(size(parameters))
            .query(phrase == null || phrase.isBlank()
                ? QueryBuilders.matchAllQuery()
                : QueryBuilders.queryStringQuery(phrase.trim()));

        // lenientExpandOpen ignores unavailable indices, allows none to match and expands
        // wildcards to open indices, so an index pattern may be given.
        SearchRequest request = new SearchRequest(new String[] { index })
            .indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(source);

        // The pipeline is what reprojects the imagery; without it this is an
        // ordinary search.
        return request.pipeline(pipeline);
    }

    /**
     * Says what the pipeline did — or writes down that it did nothing.
     *
     * <p>The reprojection markers are the evidence. Their absence is itself a
     * finding: the imagery is in whatever projection it was stored in.
     */
    String describe(SearchResponse response, Map<String, String> parameters) {
        // Re-reads index and pipeline from the same map run used, so the answer names them the
        // same way the error text would.
        String index = parameters.get(INDEX_PARAM);
        String pipeline = parameters.get(PIPELINE_PARAM).trim();
        String field = value(parameters, FIELD_PARAM);

        // A null hits object and an empty hits array are both treated as no matches.
        SearchHit[] hits = response.getHits() == null ? null : response.getHits().getHits();
        if (hits == null || hits.length == 0) {
            return "No imagery in [" + index + "] matched, so there is nothing to reproject. "
                + "This says nothing about whether the pipeline works.\n";
        }

        StringBuilder answer = new StringBuilder();
        // One hit reads 1 scene from [index]; three read 3 scenes from [index].
        answer.append(hits.length).append(hits.length == 1 ? " scene from [" : " scenes from [")
            .append(index).append("], fetched through");
        answer.append(" pipeline [").append(pipeline).append("].\n");

        // The markings are gathered across all hits together, not per scene.
        Marks marks = marksIn(hits, field);

        // Without a CRS marking no interpolation or coverage is reported, even if such markings
        // were found.
        if (marks.crs() == null) {
            answer.append(
                "The imagery carries NO reprojection marking, so it is in whatever projection it was"
                    + " stored in — pipeline [" + pipeline + "] did not reproject it. Do not overlay it"
                    + " on a map in a different CRS.\n"
            );
        } else {
            answer.append("The imagery is in ").append(marks.crs())
                .append(", resampled ").append(marks.interpolation()).append(".\n");

            // marksIn lower-cases interpolation, so Nearest or NEAREST also match here; the
            // unstated placeholder never does.
            if ("nearest".equals(marks.interpolation())) {
                answer.append(
                    "Nearest sampling preserves exact values, so class codes are intact; a continuous"
                        + " field will show blocking where the output is larger than the source.\n"
                );
            }
            // Any coverage value at all is reported as incomplete; the value itself is not
            // examined.
            if (marks.coverage() != null) {
                answer.append(
                    "Coverage is incomplete: " + marks.coverage() + "."
                        + " Those pixels are transparent rather than zero, and are absence rather than"
                        + " measurement.\n"
                );
            }
        }

        // Reported whether or not a CRS was found.
        if (marks.truncated() != null) {
            answer.append(marks.truncated()).append(".\n");
        }

        return answer.toString();
    }

    /**
     * The reprojection markings found in the hits.
     *
     * <p>The first value of each is taken from any field ending in the matching
     * suffix, limited to fields starting with the image field when one is given.
     */
    static Marks marksIn(SearchHit[] hits, String field) {
        // Each marking keeps the first value met, scanning hits in response order and, within a
        // hit, the source before its nested maps, so one answer can combine a crs from the first
        // scene with a coverage from a later one.
        String crs = null;
        String interpolation = null;
        String coverage = null;
        String truncated = null;

        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSourceAsMap();
            if (source == null) {
                continue;
            }

            for (Map<String, Object> holder : holders(source)) {
                for (Map.Entry<String, Object> entry : holder.entrySet()) {
                    String key = entry.getKey();
                    // With an image field, only keys starting with it are considered, at every
                    // nesting level; this is a plain prefix test, so field image matches image_crs
                    // and also imagery_crs.
                    if (field != null && !key.startsWith(field)) {
                        continue;
                    }
                    // The else-if chain gives each key to at most one marking, and once a marking
                    // holds a value later keys with the same suffix are ignored.
                    if (key.endsWith(CRS_SUFFIX) && crs == null) {
                        crs = String.valueOf(entry.getValue());
                    } else if (key.endsWith(INTERPOLATION_SUFFIX) && interpolation == null) {
                        interpolation = String.valueOf(entry.getValue()).toLowerCase(Locale.ROOT);
                    } else if (key.endsWith(COVERAGE_SUFFIX) && coverage == null) {
                        coverage = String.valueOf(entry.getValue());
                    } else if (key.endsWith("_truncated") && truncated == null) {
                        truncated = String.valueOf(entry.getValue());
                    }
                }
            }
        }

        // Interpolation is never null in the result: a missing one becomes unstated, which
        // describe prints as is.
        return new Marks(crs, interpolation == null ? "unstated" : interpolation, coverage, truncated);
    }

    /**
     * The maps a marking might be found in: the source itself and any map one
     * level down, directly or inside a list.
     */
    @SuppressWarnings("unchecked")
    private static Iterable<Map<String, Object>> holders(Map<String, Object> source) {
        // Only the source and maps exactly one level down are searched, either a map value or maps
        // inside a list value; a marking nested two levels deep is not seen.
        List<Map<String, Object>> holders = new ArrayList<>();
        holders.add(source);
        for (Object value : source.values()) {
            if (value instanceof List<?> list) {
                for (Object each : list) {
                    if (each instanceof Map<?, ?> map) {
                        holders.add((Map<String, Object>) map);
                    }
                }
            } else if (value instanceof Map<?, ?> map) {
                holders.add((Map<String, Object>) map);
            }
        }
        return holders;
    }

    static int size(Map<String, String> parameters) {
        String raw = parameters.get(SIZE_PARAM);
        if (raw == null || raw.isBlank()) {
            return DEFAULT_SIZE;
        }
        try {
            // Parsed values are clamped to between 1 and MAX_SIZE: 0 or -3 give 1, 100 gives 25,
            // and text that is not an integer, such as five, falls back to 5.
            return Math.min(MAX_SIZE, Math.max(1, Integer.parseInt(raw.trim())));
        } catch (NumberFormatException e) {
            return DEFAULT_SIZE;
        }
    }

    private static String value(Map<String, String> parameters, String name) {
        String raw = parameters.get(name);
        // Returns null rather than a fallback, so a missing or blank image_field switches the
        // prefix filter in marksIn off.
        return raw == null || raw.isBlank() ? null : raw.trim();
    }

    /**
     * crs, coverage and truncated are null when no matching key was found; interpolation is never
     * null.
     */
    record Marks(String crs, String interpolation, String coverage, String truncated) {
    }

    public static class Factory implements Tool.Factory<ReprojectImageryTool> {
        /**
         * Null until init is called; every tool created by this factory receives whatever value it
         * holds at that moment.
         */
        private Client client;

        private static ReprojectImageryTool.Factory INSTANCE;

        public static ReprojectImageryTool.Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }

            synchronized (ReprojectImageryTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ReprojectImageryTool.Factory();
                }

                return INSTANCE;
            }
        }

        /**
         * Must be called before create; a tool created earlier keeps a null client and its run
         * throws when it calls search.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public ReprojectImageryTool create(Map<String, Object> params) {
            // params are ignored; all tools from this factory share the one client.
            return new ReprojectImageryTool(client);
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
            // size is declared as an integer for the model, but it still reaches the tool as a
            // string in the parameter map, which size parses and clamps.
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(INDEX_PARAM, Map.of("type", "string", "description", "the index holding the imagery"));
            properties.put(PIPELINE_PARAM, Map.of("type", "string", "description",
                "a search pipeline carrying a raster reprojection"));
            properties.put(QUERY_PARAM, Map.of("type", "string", "description", "an optional phrase narrowing the imagery"));
            properties.put(SIZE_PARAM, Map.of("type", "integer", "description", "how many scenes to return"));
            properties.put(FIELD_PARAM, Map.of("type", "string", "description", "the field the reprojected image lands in"));

            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of("type", "object", "properties", properties,
                "required", List.of(INDEX_PARAM, PIPELINE_PARAM)));
            schema.put("strict", false);
            return schema;
        }
    }
}
