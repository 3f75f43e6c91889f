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

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compares a baseline window against a compare window and reports what appeared, what disappeared and
 * what changed between the two.
 *
 * <h2>The measuring stick, stated up front</h2>
 * <p>The baseline is a <em>reference frame, not ground truth</em>: it shows what was observed in that
 * window, not what actually existed. The tool therefore says which classes <em>appeared</em> in the
 * compare window and which <em>disappeared</em> from the baseline, and an empty window is described as
 * an absence of cover rather than as things appearing or disappearing.
 *
 * <h2>How much of the data this looks at</h2>
 * <p>Per-class change is computed over at most {@value #MAX_CLASSES} classes in each window. When
 * documents fall outside that cap, {@link #describe} says how many, so the cap is visible instead of
 * silently truncating either side.
 *
 * <h2>Regional correspondence</h2>
 * <p>Class totals say <em>how much</em> of a class was imaged, not <em>which</em> region moved in or
 * out. Asking with {@code detail=regions} appends a regional-correspondence pass over the discovered
 * geometry field to the class totals.
 */
@ToolAnnotation(ChangeDetectionTool.TYPE)
public class ChangeDetectionTool implements Tool {

    /**
     * NAME is only the default. setName can replace it per instance, while TYPE stays fixed and is
     * the key in the annotation.
     */
    public static final String NAME = "FindChanges";
    public static final String TYPE = "ChangeDetectionTool";
    public static final String VERSION = "v1.0";

    public static final String INDEX_PARAM = "index";
    public static final String TIME_PARAM = "time_field";
    public static final String BASELINE_PARAM = "baseline";
    public static final String COMPARE_PARAM = "compare";
    public static final String LABEL_PARAM = "label_field";
    public static final String MEASURE_PARAM = "measure_field";
    public static final String QUERY_PARAM = "query";
    public static final String AREA_PARAM = "area";
    public static final String FIELD_PARAM = "field";
    public static final String DETAIL_PARAM = "detail";

    /** Ask for {@code detail=regions} to get the individual polygons that appeared and went. */

    static final String REGIONS = "regions";

    /**
     * The most classes compared in each window. The top classes by document count on either side are
     * taken; the documents in the rest are counted and reported, so the cap is never a silently missing
     * total.
     */
    static final int MAX_CLASSES = 200;

    /** Names of the two filter buckets, one per window. */
    static final String BASELINE = "baseline";
    static final String COMPARE = "compare";

    private String name = NAME;

    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to find what changed between two dates over an indexed set of regions — what appeared, "
            + "what disappeared, what grew and what shrank. Give it the index, the date field holding capture "
            + "time, a baseline date and a compare date, and optionally the field holding each region's label, "
            + "a field holding its area, and an area of interest as WKT. Use it for \"what changed since\", "
            + "\"what is new here\", \"what has grown\". Set detail=regions to name the individual polygons that "
            + "appeared and went rather than only the class totals. Do not use it to describe a single image, "
            + "and do not use it to find when a place was imaged — WhenWasThisImaged does that, and is worth "
            + "asking first.";

    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;
    private final NamedXContentRegistry xContentRegistry;

    /**
     * Tools are built through Factory, which supplies the shared client and registry.
     */
    ChangeDetectionTool(Client client, NamedXContentRegistry xContentRegistry) {
        this.client = client;
        this.xContentRegistry = xContentRegistry;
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
        // Without both windows there is nothing to compare.
        for (String required : List.of(INDEX_PARAM, TIME_PARAM, BASELINE_PARAM, COMPARE_PARAM)) {
            String value = parameters.get(required);
            if (value == null || value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T> void run(Map<String, String> parameters, final ActionListener<T> listener) {
        String index = parameters.get(INDEX_PARAM);
        // An area requested but untestable is an error, not an invitation to report what happened over
        // the whole archive.
        String area = parameters.get(AREA_PARAM);
        boolean narrowed = area != null && !area.isBlank();

        // Per-class change is independent of geometry, so it must not rest on finding a geometry field
        // that may not exist.
        if (!narrowed && !wantsRegions(parameters)) {
            // With no area and no regional pass the field stays null, so the scope is built
            // without any geometry clause.
            changes(index, null, parameters, listener);
            return;
        }

        GeometryFields.discover(
            client, index, parameters.get(FIELD_PARAM), GeometryFields.GEOMETRY_TYPES,
            ActionListener.wrap(
                field -> {
                    // Narrowing by area without a geometry field is refused. A regions-only
                    // request goes on with a null field and gets class totals plus a note.
                    if (field == null && narrowed) {
                        listener.onResponse((T) ("No geometry field was found in [" + index
                            + "], so change cannot be restricted to an area. Ask again without [" + AREA_PARAM
                            + "] to compare across the whole index.\n"));
                        return;
                    }
                    changes(index, field, parameters, listener);
                },
                listener::onFailure
            )
        );
    }

    /**
     * Compares the two windows and, when asked, appends the regional-correspondence pass. The class
     * totals are rendered first either way, and the regions are added to them rather than answered
     * instead.
     */
    private <T> void changes(String index, GeometryFields.Field field, Map<String, String> parameters,
                             final ActionListener<T> listener) {
        final SearchRequest search;
        try {
            search = search(index, field, parameters);
        } catch (IllegalArgumentException e) {
            // A window that cannot be parsed is returned as readable text so the caller can
            // correct the dates. Any other exception while building the request is a real failure.
            listener.onResponse((T) (e.getMessage() + "\n"));
            return;
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }

        client.search(
            search,
            ActionListener.wrap(
                response -> {
                    final String totals;
                    try {
                        totals = describe(response, parameters, field);
                    } catch (Exception e) {
                        listener.onFailure(e);
                        return;
                    }

                    // Totals are always rendered first. The regional pass runs only when it was
                    // asked for and a geometry field exists, and otherwise the note explains why
                    // regions are absent.
                    if (!wantsRegions(parameters) || field == null) {
                        listener.onResponse((T) (
                            wantsRegions(parameters) && field == null
                                ? totals + "\nIndividual regions were asked for but no geometry field was found in ["
                                    + index + "], so only class totals could be compared.\n"
                                : totals));
                        return;
                    }

                    // Both windows were already parsed successfully while building the search, so
                    // these parses cannot throw here.
                    RegionCorrespondence.run(
                        client, index, field, parameters,
                        Window.parse(parameters.get(BASELINE_PARAM), BASELINE_PARAM),
                        Window.parse(parameters.get(COMPARE_PARAM), COMPARE_PARAM),
                        ActionListener.wrap(
                            regions -> listener.onResponse((T) (totals + regions)),
                            failure -> listener.onResponse((T) (totals + "\nIndividual regions could not be compared: "
                                + failure.getMessage() + "\n"))
                        )
                    );
                },
                failure -> listener.onResponse((T) (
                    "Could not compare [" + index + "] across those dates: " + failure.getMessage()
                        + "\nThis is a failure to read the archive, not a finding that nothing changed.\n"))
            )
        );
    }

    /**
     * Builds the two-window comparison: the scope filtered once, then a filters aggregation splitting
     * it by window, with per-class footprints under each, all in one search.
     */
    SearchRequest search(String index, GeometryFields.Field field, Map<String, String> parameters) throws Exception {
        SearchSourceBuilder source = new SearchSourceBuilder();
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
            xContentRegistry, LoggingDeprecationHandler.INSTANCE, body(field, parameters))) {
            source.parseXContent(parser);
        }
        return new SearchRequest(new String[] { index })
            .indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(source);
    }

    String body(GeometryFields.Field field, Map<String, String> parameters) throws Exception {
        // trim assumes the time field is present. validate rejects a missing or blank one, and
        // without it the resulting exception reaches the listener as a failure.
        String time = parameters.get(TIME_PARAM).trim();
        Window baseline = Window.parse(parameters.get(BASELINE_PARAM), BASELINE_PARAM);
        Window compare = Window.parse(parameters.get(COMPARE_PARAM), COMPARE_PARAM);
        XContentBuilder body = XContentFactory.jsonBuilder();
        body.startObject();
        // Only aggregations are read, so no hits are returned. Total hits are tracked exactly
        // rather than capped.
        body.field("size", 0);
        body.field("track_total_hits", true);

        // The scope decides WHAT is in the archive and is shared by both windows. The windows split
        // what is left, so each count and each class footprint is about one window alone.
        body.startObject("query");
        // The same scope applies to both windows, so the two windows differ only in date.
        Queries.scope(body, parameters.get(QUERY_PARAM), field, parameters.get(AREA_PARAM));
        body.endObject();

        body.startObject("aggs").startObject("windows");
        // The bucket keys must be BASELINE and COMPARE, since describe looks them up by those
        // names. Each bucket filters on its own, so a document that falls in both ranges is
        // counted in both, and one that falls in neither matches the scope but appears in no
        // count.
        body.startObject("filters").startObject("filters");
        baseline.range(body, BASELINE, time);
        compare.range(body, COMPARE, time);
        body.endObject().endObject();

        String label = parameters.get(LABEL_PARAM);
        String measure = parameters.get(MEASURE_PARAM);
        if (label != null && !label.isBlank()) {
            body.startObject("aggs").startObject("classes");
            // Only the top MAX_CLASSES terms per window come back. The rest is summed into
            // sum_other_doc_count, which describe reports instead of dropping.
            body.startObject("terms").field("field", label.trim()).field("size", MAX_CLASSES).endObject();
            if (measure != null && !measure.isBlank()) {
                // The sum sits under each class bucket as "magnitude". classesOf reads its
                // "value", and a class counts as measured only when that value is present.
                body.startObject("aggs").startObject("magnitude").startObject("sum").field("field", measure.trim()).endObject().endObject().endObject();
            }
            body.endObject().endObject();
        }
        // This closes the outer aggs object and the windows aggregation. The classes block above
        // closes its own pair.
        body.endObject().endObject(); // windows
        body.endObject();
        return body.toString();
    }

    /**
     * Renders the comparison, and names what it could not see.
     */
    String describe(SearchResponse response, Map<String, String> parameters, GeometryFields.Field field) throws Exception {
        return describe(Aggregations.rendered(response), parameters, field);
    }

    String describe(Map<String, Object> aggregations, Map<String, String> parameters, GeometryFields.Field field) {
        Window baseline = Window.parse(parameters.get(BASELINE_PARAM), BASELINE_PARAM);
        Window compare = Window.parse(parameters.get(COMPARE_PARAM), COMPARE_PARAM);
        String index = parameters.get(INDEX_PARAM);
        String measure = parameters.get(MEASURE_PARAM);
        String label = parameters.get(LABEL_PARAM);

        // Any missing or oddly shaped part of the response falls back to an empty map. Its counts
        // then read as 0, and the result lands in the empty-window branches below.
        Map<String, Object> windows = aggregations.get("windows") instanceof Map<?, ?> w
            ? (Map<String, Object>) w : Map.of();
        Map<String, Object> filters = windows.get("buckets") instanceof Map<?, ?> b
            ? (Map<String, Object>) b : Map.of();
        Map<String, Object> before = filters.get(BASELINE) instanceof Map<?, ?> x ? (Map<String, Object>) x : Map.of();
        Map<String, Object> after = filters.get(COMPARE) instanceof Map<?, ?> y ? (Map<String, Object>) y : Map.of();
        long beforeCount = longOf(before.get("doc_count"));
        long afterCount = longOf(after.get("doc_count"));

        StringBuilder answer = new StringBuilder();
        answer.append("Comparing [").append(index).append("] between ")
            .append(baseline.describe()).append(" and ").append(compare.describe())
            .append(", dated by [").append(parameters.get(TIME_PARAM).trim()).append("]");
        String where = scopeDescription(parameters, field);
        if (!where.isEmpty()) {
            answer.append(where);
        }
        answer.append(".\n\n");

        // A class changes from 0 to N when its term first appears, so an empty baseline makes every
        // class read as "appeared" — a confident change report built on the absence of an earlier
        // observation, which is not evidence of anything having happened. Both windows empty is
        // checked first, so it is not reported as one side alone being empty.
        if (beforeCount == 0 && afterCount == 0) {
            return answer.append("Neither window holds anything. Nothing was acquired in either, so no change")
                .append(" can be measured — this is not a finding that the place is unchanged.")
                .append(" Ask ").append(TemporalCoverageTool.NAME).append(" to find windows that hold acquisitions.\n")
                .toString();
        }
        if (beforeCount == 0) {
            return answer.append("The ").append(BASELINE).append(" window holds nothing, while the ")
                .append(COMPARE).append(" window holds ").append(afterCount)
                .append(afterCount == 1 ? " region." : " regions.")
                .append(" Every one of them would count as new, and none of them is known to be:")
                .append(" there is no earlier observation to have missed them.")
                .append(" Ask ").append(TemporalCoverageTool.NAME)
                .append(" for a baseline window that holds an acquisition.\n")
                .toString();
        }
        if (afterCount == 0) {
            return answer.append("The ").append(COMPARE).append(" window holds nothing, while the ")
                .append(BASELINE).append(" holds ").append(beforeCount)
                .append(beforeCount == 1 ? " region." : " regions.")
                .append(" This means the place was not imaged in the later window, NOT that everything")
                .append(" there disappeared.\n")
                .toString();
        }

        answer.append("The ").append(BASELINE).append(" holds ").append(beforeCount)
            .append(beforeCount == 1 ? " region and the " : " regions and the ").append(COMPARE)
            .append(" window holds ").append(afterCount)
            .append(afterCount == 1 ? " region.\n" : " regions.\n");

        if (label == null || label.isBlank()) {
            // Counts alone can only say that more was imaged, not what it is.
            answer.append("No label field was given, so this is a count of regions and not a description of")
                .append(" what they are. Name one with [").append(LABEL_PARAM)
                .append("] to see which classes moved.\n");
            return answer.toString();
        }

        Map<String, Tally> beforeClasses = classesOf(before);
        Map<String, Tally> afterClasses = classesOf(after);
        long droppedBefore = longOf(classes(before).get("sum_other_doc_count"));
        long droppedAfter = longOf(classes(after).get("sum_other_doc_count"));
        // The two remainders are added into one figure. For example, 30 documents outside the cap
        // in the baseline and 12 in the compare window are reported as 42.
        if (droppedBefore > 0 || droppedAfter > 0) {
            // The remainder is a single number per side, so a class outside the cap cannot be seen to
            // appear or vanish; the cap is made visible rather than quietly applied.
            answer.append("This compares the ").append(MAX_CLASSES)
                .append(" largest classes in each window, which is not all of them: ")
                .append(droppedBefore + droppedAfter)
                .append(" documents fall in classes outside that cap and are in NO line below.\n");
        }
        if (wantsRegions(parameters)) {
            answer.append("\nThis compares class totals; the individual regions behind them follow below.\n\n");
        } else {
            answer.append("\nThis compares class totals. It does NOT identify which individual region is new")
                .append(" — a class that grew may be one new large area or many small ones. Ask with [")
                .append(DETAIL_PARAM).append("=").append(REGIONS)
                .append("] to name them.\n\n");
        }

        List<String> appeared = new ArrayList<>();
        List<String> disappeared = new ArrayList<>();
        List<String> moved = new ArrayList<>();
        List<String> steady = new ArrayList<>();

        // The sorted key set keeps the report in alphabetical order between runs. Every key comes
        // from one side or the other, so at most one of was and is can be null.
        for (String each : new TreeSet<>(union(beforeClasses.keySet(), afterClasses.keySet()))) {
            Tally was = beforeClasses.get(each);
            Tally is = afterClasses.get(each);
            if (was == null) {
                appeared.add("- " + each + " appeared: " + is.render(measure));
                continue;
            }
            if (is == null) {
                // Absence in the compare window is reported as a disappearance, and it is the claim
                // most likely to be over-read. It means we did not observe it, not that it is gone.
                disappeared.add("- " + each + " disappeared: it held " + was.render(measure) + " in the "
                    + BASELINE);
                continue;
            }
            // This is an exact comparison. Any difference in the summed magnitude, however small,
            // puts the class among the changed ones. Unmeasured classes both carry 0.0 here, so
            // their counts alone decide.
            if (was.count() == is.count()
                && Double.compare(was.magnitude(), is.magnitude()) == 0) {
                steady.add(each);
                continue;
            }
            moved.add("- " + each + ": " + was.render(measure) + " to " + is.render(measure)
                + was.delta(is, measure));
        }

        // This is reached only when both windows hold documents and a label field was given.
        if (appeared.isEmpty() && disappeared.isEmpty() && moved.isEmpty()) {
            // Here every class was measured and held exactly what it held before, so this is a
            // genuine observation.
            answer.append("Nothing changed: every class holds exactly what it held in the ").append(BASELINE)
                .append(".\n");
            return answer.toString();
        }

        append(answer, "Classes present only in the " + COMPARE + " window", appeared);
        append(answer, "Classes present only in the " + BASELINE, disappeared);
        append(answer, "Classes present in both, changed", moved);
        if (!steady.isEmpty()) {
            answer.append("\nUnchanged: ").append(String.join(", ", steady)).append('\n');
        }
        return answer.toString();
    }

    /**
     * Empty sections are left out entirely rather than printed as a heading with nothing under it.
     */
    private static void append(StringBuilder answer, String heading, List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        answer.append(heading).append(":\n");
        for (String line : lines) {
            answer.append(line).append('\n');
        }
        answer.append('\n');
    }

    private static Map<String, Object> classes(Map<String, Object> window) {
        return window.get("classes") instanceof Map<?, ?> c ? (Map<String, Object>) c : Map.of();
    }

    private static Map<String, Tally> classesOf(Map<String, Object> window) {
        Map<String, Tally> classes = new LinkedHashMap<>();
        Object buckets = classes(window).get("buckets");
        if (buckets instanceof List<?> list) {
            for (Object each : list) {
                if (each instanceof Map<?, ?> map) {
                    Map<String, Object> bucket = (Map<String, Object>) map;
                    Object magnitude = bucket.get("magnitude") instanceof Map<?, ?> sum ? sum.get("value") : null;
                    // A bucket with a null key is recorded under the string "null".
                    classes.put(String.valueOf(bucket.get("key")),
                        new Tally(
                            longOf(bucket.get("doc_count")),
                            magnitude instanceof Number n ? n.doubleValue() : 0.0,
                            magnitude != null));
                }
            }
        }
        return classes;
    }

    private static Set<String> union(Set<String> left, Set<String> right) {
        Set<String> all = new LinkedHashSet<>(left);
        all.addAll(right);
        return all;
    }

    private static String scopeDescription(Map<String, String> parameters, GeometryFields.Field field) {
        StringBuilder where = new StringBuilder();
        String query = parameters.get(QUERY_PARAM);
        if (query != null && !query.isBlank()) {
            where.append(", matching [").append(query).append("]");
        }
        String area = parameters.get(AREA_PARAM);
        // The area is mentioned only when a geometry field was found. An area with no field never
        // reaches this point, because run answers it earlier.
        if (area != null && !area.isBlank() && field != null) {
            where.append(", within the given area tested against [").append(field.name()).append("]");
        }
        return where.toString();
    }

    /** Whether the caller asked for the individual regions with {@code detail=regions}. */
    static boolean wantsRegions(Map<String, String> parameters) {
        String detail = parameters.get(DETAIL_PARAM);
        // The match trims and ignores case, so " Regions " also asks for the regional pass.
        return detail != null && REGIONS.equalsIgnoreCase(detail.trim());
    }

    private static long longOf(Object value) {
        // A missing or non-numeric count reads as 0.
        return value instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * One class on one side of the comparison. The magnitude is kept apart from the count because a
     * large sum of a few regions and a small sum of many are different things.
     */
    record Tally(long count, double magnitude, boolean measured) {
        String render(String measure) {
            String regions = count + (count == 1 ? " region" : " regions");
            if (!measured) {
                return regions;
            }
            // Locale.ROOT keeps the decimal point fixed whatever the default locale is. For
            // example, 3 regions summing 12.5 render as "3 regions totalling 12.50 of [m]".
            return String.format(Locale.ROOT, "%s totalling %.2f of [%s]", regions, magnitude, measure);
        }

        /** The change scored proportionally, so a +20 means something for a 100-cell class and a 5-cell one alike. */
        String delta(Tally then, String measure) {
            // A zero baseline magnitude would divide by zero, and an unmeasured class has no
            // magnitude at all, so both cases leave the count line without a percentage.
            if (!measured || magnitude == 0) {
                return "";
            }
            // The argument is the compare side, so this is (compare - baseline) / baseline * 100.
            // A baseline of 50 that becomes 60 gives " (+20.0% of [m])", and one of 50 that
            // becomes 40 gives "-20.0%".
            double change = (then.magnitude() - magnitude) / magnitude * 100.0;
            return String.format(Locale.ROOT, " (%+.1f%% of [%s])", change, measure);
        }
    }

    /**
     * A window of dates: one date means that whole day, two dates separated by a comma an inclusive
     * range.
     */
    record Window(String from, String to, boolean inclusive, String raw) {
        static Window parse(String raw, String param) {
            if (raw == null || raw.isBlank()) {
                // A missing or blank window is reported in terms of the parameter it came from, so
                // the message names which date to fix.
                throw new IllegalArgumentException(
                    "[" + param + "] is required: a date, or two dates separated by a comma");
            }
            String value = raw.trim();
            // split drops trailing empty strings, so "D," yields one part and reads as a whole
            // day. ",D" keeps its empty first part and is rejected below, and three or more parts
            // are rejected too.
            String[] parts = value.split(",");
            if (parts.length == 1) {
                String day = parts[0].trim();
                // A single date D becomes gte D and lt D||+1d. The date-math suffix adds one day
                // and the upper bound is exclusive, so the window covers exactly that day.
                return new Window(day, day + "||+1d", false, value);
            }
            if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw new IllegalArgumentException("[" + param + "] could not be read as a window: ["
                    + value + "]. Give one date for a whole day, or two separated by a comma for a range.");
            }
            return new Window(parts[0].trim(), parts[1].trim(), true, value);
        }

        void range(XContentBuilder body, String name, String time) throws IOException {
            body.startObject(name);
            rangeClause(body, time);
            body.endObject();
        }

        void rangeClause(XContentBuilder body, String time) throws IOException {
            body.startObject("range").startObject(time);
            body.field("gte", from);
            // Whole-day windows need the exclusive bound, because their end is the next day's
            // start. Explicit ranges include their end date.
            body.field(inclusive ? "lte" : "lt", to);
            body.endObject().endObject();
        }

        String describe() {
            return inclusive ? "[" + from + " to " + to + "]" : "[" + from + ", the whole day]";
        }
    }

    public static class Factory implements Tool.Factory<ChangeDetectionTool> {
        private Client client;
        private NamedXContentRegistry xContentRegistry;
        private static Factory INSTANCE;

        /**
         * All callers share one factory. init must run before create, because every tool is built
         * with whatever client and registry init last set.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (ChangeDetectionTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        public void init(Client client, NamedXContentRegistry xContentRegistry) {
            this.client = client;
            this.xContentRegistry = xContentRegistry;
        }

        @Override
        public ChangeDetectionTool create(Map<String, Object> params) {
            // The params are not read. Every tool gets the factory's client and registry.
            return new ChangeDetectionTool(client, xContentRegistry);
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
            properties.put(INDEX_PARAM, Map.of("type", "string", "description", "the index holding the regions"));
            properties.put(TIME_PARAM, Map.of("type", "string", "description", "the date field holding when each region was captured"));
            properties.put(BASELINE_PARAM, Map.of("type", "string", "description", "the earlier window: a date, or two separated by a comma"));
            properties.put(COMPARE_PARAM, Map.of("type", "string", "description", "the later window: a date, or two separated by a comma"));
            properties.put(LABEL_PARAM, Map.of("type", "string", "description", "the field holding each region's class or label"));
            properties.put(MEASURE_PARAM, Map.of("type", "string", "description", "the numeric field holding each region's area or magnitude"));
            properties.put(QUERY_PARAM, Map.of("type", "string", "description", "an optional phrase narrowing which regions count"));
            properties.put(AREA_PARAM, Map.of("type", "string", "description", "an optional area of interest, as WKT"));
            properties.put(FIELD_PARAM, Map.of("type", "string", "description", "the geometry field the area is tested against"));
            properties.put(DETAIL_PARAM, Map.of("type", "string", "description", "set to 'regions' to name the individual polygons that appeared and went"));

            Map<String, Object> schema = new LinkedHashMap<>();
            // The property keys are the *_PARAM constants, so renaming a constant changes the
            // schema callers see.
            schema.put("input_schema", Map.of(
                "type", "object",
                "properties", properties,
                "required", List.of(INDEX_PARAM, TIME_PARAM, BASELINE_PARAM, COMPARE_PARAM)));
            // Parameters outside the listed properties are not rejected.
            schema.put("strict", false);
            return schema;
        }
    }
}
