package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.search.MultiSearchRequest;
import io.skylite.core.action.search.MultiSearchResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.skylite.core.index.query.QueryBuilders;

/**
 * Which regions of one window have no region of the same kind at the same place in the other.
 * This is {@link ChangeDetectionTool}'s spatial arm: each region is tested with a
 * {@code geo_shape intersects} query against the other window's regions, optionally restricted to
 * the same label.
 *
 * <p>It is bounded: at most {@link #MAX_EXAMINED} regions are fetched and tested on each side.
 * Without a {@code label_field} regions are matched by overlap alone, so a new road over former
 * farmland reads as the farmland persisting — which the answer says, in words.
 */
final class RegionCorrespondence {

    /** Most regions fetched and tested per window. */
    static final int MAX_EXAMINED = 50;

    private RegionCorrespondence() {}

    /** This window's regions within the scope, as ids, each with its label if asked for. */
    static SearchRequest regionsOf(final String index, final GeometryFields.Field field, final String labelField,
                                   final ChangeDetectionTool.Window window, final String time,
                                   final Map<String, String> scope) throws IOException {
        final XContentBuilder body = XContentFactory.jsonBuilder();
        body.startObject().startObject("bool").startArray("filter");
        body.startObject();
        window.rangeClause(body, time);
        body.endObject();
        body.startObject();
        Queries.scope(body, scope.get("query"), field, scope.get("area"));
        body.endObject();
        body.endArray().endObject().endObject();

        final SearchSourceBuilder source = new SearchSourceBuilder()
            .query(QueryBuilders.wrapperQuery(body.toString()))
            .size(MAX_EXAMINED)
            .trackTotalHits(true);
        if (labelField == null || labelField.isBlank()) {
            source.fetchSource(false);
        } else {
            // Only the label is needed from the source.
            source.fetchSource(new String[] {labelField.trim()}, null);
        }

        return new SearchRequest(new String[] {index})
            .indicesOptions(IndicesOptions.lenientExpandOpen())
            .source(source);
    }

    /** The regions a {@link #regionsOf} search returned, in the order it returned them. */
    static List<Region> regionsIn(final SearchResponse response, final String labelField) {
        final List<Region> regions = new ArrayList<>();
        if (response.getHits() == null || response.getHits().getHits() == null) {
            return regions;
        }
        for (SearchHit hit : response.getHits().getHits()) {
            String label = null;
            if (labelField != null && !labelField.isBlank() && hit.getSourceAsMap() != null) {
                final Object value = hit.getSourceAsMap().get(labelField.trim());
                label = value == null ? null : String.valueOf(value);
            }
            regions.add(new Region(hit.getIndex(), hit.getId(), label));
        }
        return regions;
    }

    /**
     * One count per region: is there any region of a common kind at its place in {@code other}? A
     * counted size-0 search rather than a fetched one, because the answer is a yes/no.
     */
    static MultiSearchRequest touchTests(final List<Region> regions, final String index,
                                         final GeometryFields.Field field, final String labelField,
                                         final ChangeDetectionTool.Window other, final String time,
                                         final Map<String, String> scope) throws IOException {
        final MultiSearchRequest batch = new MultiSearchRequest();
        for (Region region : regions) {
            batch.add(new SearchRequest(new String[] {index})
                .indicesOptions(IndicesOptions.lenientExpandOpen())
                .source(new SearchSourceBuilder()
                    .query(QueryBuilders.wrapperQuery(touchTestBody(region, index, field, labelField, other, time, scope)))
                    .size(0)
                    .trackTotalHits(true)));
        }
        return batch;
    }

    static String touchTestBody(final Region region, final String index,
                                final GeometryFields.Field field, final String labelField,
                                final ChangeDetectionTool.Window other, final String time,
                                final Map<String, String> scope) throws IOException {
        final XContentBuilder body = XContentFactory.jsonBuilder();
        body.startObject().startObject("bool").startArray("filter");

        body.startObject();
        other.rangeClause(body, time);
        body.endObject();

        // The region's own shape is looked up from the index that held it by id rather than sent in the request.
        body.startObject().startObject("geo_shape").startObject(field.name());
        body.startObject("indexed_shape");
        body.field("index", region.index());
        body.field("id", region.id());
        body.field("path", field.name());
        body.endObject();
        body.field("relation", "intersects");
        body.endObject().endObject().endObject();

        if (region.label() != null) {
            body.startObject().startObject("term").field(labelField.trim(), region.label()).endObject().endObject();
        }
        final String phrase = scope.get("query");
        if (phrase != null && !phrase.isBlank()) {
            body.startObject().startObject("query_string");
            body.field("query", phrase.trim());
            body.endObject().endObject();
        }

        body.endArray().endObject().endObject();
        return body.toString();
    }

    /**
     * The regions of {@code regions} whose same-kind comparison came back empty. A FAILED
     * comparison is a region not examined, never a region that went.
     */
    static Verdict unmatched(final List<Region> regions, final MultiSearchResponse response, final long total) {
        final List<Region> unmatched = new ArrayList<>();
        final MultiSearchResponse.Item[] items = response.getResponses();
        int examined = 0;
        for (int i = 0; i < regions.size() && i < items.length; i++) {
            if (items[i].isFailure()) {
                continue;
            }
            examined++;
            final SearchResponse hits = items[i].getResponse();
            if (hits.getHits() == null || hits.getHits().getTotalHits() == null
                || hits.getHits().getTotalHits().value() == 0) {
                unmatched.add(regions.get(i));
            }
        }
        return new Verdict(unmatched, examined, total);
    }

    /**
     * The section appended to the churn answer: what appeared, what went, and what the comparison
     * cannot tell apart.
     */
    static String describe(final Verdict appeared, final Verdict went, final boolean labelled) {
        final StringBuilder answer = new StringBuilder();
        answer.append("\nIndividual regions:\n");

        if (appeared.capped() || went.capped()) {
            answer.append("This examined ").append(appeared.examined()).append(" of ").append(appeared.total())
                .append(" regions in the compare window and ").append(went.examined()).append(" of ")
                .append(went.total())
                .append(" in the baseline. The rest were NOT tested and are in no list below.\n");
        }

        answer.append("A region counts as new when no region of its class in the other window touches it.")
            .append(" A region that MOVED far enough to stop overlapping where it was will appear here as")
            .append(" one disappearance and one appearance — from two snapshots that is genuinely")
            .append(" indistinguishable from a thing replaced by another thing.\n");
        if (!labelled) {
            answer.append("No label field was given, so regions are matched by overlap alone and a new road over")
                .append(" former farmland reads as the farmland persisting.\n");
        }

        append(answer, "New in the compare window", appeared.unmatched());
        append(answer, "Gone since the baseline", went.unmatched());
        if (appeared.unmatched().isEmpty() && went.unmatched().isEmpty()) {
            answer.append("\nEvery examined region in each window overlaps one of its class in the other:")
                .append(" nothing appeared and nothing went, though regions may have grown or shrunk in place.\n");
        }
        return answer.toString();
    }

    private static void append(final StringBuilder answer, final String heading, final List<Region> regions) {
        if (regions.isEmpty()) {
            return;
        }
        answer.append('\n').append(heading).append(" (").append(regions.size()).append("):\n");
        for (Region region : regions) {
            answer.append("- ").append(region.id());
            if (region.label() != null) {
                answer.append(" [").append(region.label()).append(']');
            }
            answer.append('\n');
        }
    }

    /**
     * Find what appeared and what went: the compare window's regions are tested against the
     * baseline, then the baseline's regions against the compare window.
     */
    static void run(final Client client, final String index, final GeometryFields.Field field,
                    final Map<String, String> parameters,
                    final ChangeDetectionTool.Window baseline, final ChangeDetectionTool.Window compare,
                    final ActionListener<String> listener) {
        final String time = parameters.get("time_field").trim();
        final String labelField = parameters.get("label_field");
        final boolean labelled = labelField != null && !labelField.isBlank();

        final ActionListener<SearchResponse> laterFetched = ActionListener.wrap(later ->
            direction(client, index, field, labelField, parameters, later, baseline, time,
                appeared -> {
                    // The regions that went: read on the baseline side and scored against the compare window.
                    final ActionListener<SearchResponse> earlierFetched = ActionListener.wrap(earlier ->
                        direction(client, index, field, labelField, parameters, earlier, compare, time,
                            went -> listener.onResponse(describe(appeared, went, labelled)),
                            listener), listener::onFailure);
                    try {
                        client.search(regionsOf(index, field, labelField, baseline, time, parameters), earlierFetched);
                    } catch (Exception e) {
                        listener.onFailure(e);
                    }
                }, listener), listener::onFailure);
        try {
            // The regions that appeared, read on the compare side and scored against the baseline.
            client.search(regionsOf(index, field, labelField, compare, time, parameters), laterFetched);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * One side of the correspondence: test each region of {@code fetched} for a partner in {@code other}.
     * The total comes from the fetched response rather than from the region list, because the
     * returned regions are bounded to {@link #MAX_EXAMINED}.
     */
    private static void direction(final Client client, final String index, final GeometryFields.Field field,
                                  final String labelField, final Map<String, String> parameters,
                                  final SearchResponse fetched, final ChangeDetectionTool.Window other,
                                  final String time, final Consumer<Verdict> next,
                                  final ActionListener<String> listener) {
        final List<Region> regions = regionsIn(fetched, labelField);
        final long total = fetched.getHits() != null && fetched.getHits().getTotalHits() != null
            ? fetched.getHits().getTotalHits().value() : regions.size();
        if (regions.isEmpty()) {
            next.accept(new Verdict(List.of(), 0, total));
            return;
        }
        try {
            client.multiSearch(touchTests(regions, index, field, labelField, other, time, parameters),
                ActionListener.<MultiSearchResponse>wrap(
                    response -> next.accept(unmatched(regions, response, total)), listener::onFailure));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /** A region the field holds, in the index that holds it, with its label when one was asked for. */
    record Region(String index, String id, String label) {}

    /** The outcome of comparing one side of the correspondence: which regions went unmatched, of how many asked. */
    record Verdict(List<Region> unmatched, int examined, long total) {
        boolean capped() {
            return total > examined;
        }
    }
}
