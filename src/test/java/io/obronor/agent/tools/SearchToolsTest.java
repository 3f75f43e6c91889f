/*
 * Initialises each search and aggregation factory with the node client, plus an empty XContent
 * registry where one is taken, then checks each tool's text answer through Answers. Besides the
 * normal answer, several tests also check the sentence given when there is nothing to compute: an
 * index without a geometry field, a constant value, an unknown concept, or an undefined pipeline.
 */
package io.obronor.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.skylite.core.client.Client;
import io.skylite.core.xcontent.NamedXContentRegistry;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tools that answer from the node's searches and aggregations, each through its Factory. */
class SearchToolsTest {

    @BeforeAll
    static void init() {
        Client client = TestNode.client();
        NamedXContentRegistry registry = NamedXContentRegistry.EMPTY;
        GeoLayerTool.Factory.getInstance().init(client, registry);
        ContourTool.Factory.getInstance().init(client, registry);
        ConvexHullTool.Factory.getInstance().init(client, registry);
        GeoLineTool.Factory.getInstance().init(client, registry);
        TemporalCoverageTool.Factory.getInstance().init(client, registry);
        ChangeDetectionTool.Factory.getInstance().init(client, registry);
        ConceptSearchTool.Factory.getInstance().init(client);
        ReprojectImageryTool.Factory.getInstance().init(client);
    }

    @Test
    void geoLayerCountsBoundsAndSamples() {
        // [sample] of 2 limits the listing, not the count: all 3 matches are counted and bounded,
        // but only 2 are printed.
        String answer = Answers.of(GeoLayerTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "places", "query", "fire", "sample", "2"));
        assertTrue(answer.startsWith("3 features match in index [places] on field [location] for [fire]."), answer);
        assertTrue(answer.contains("longitude 20.0000 to 20.1000, latitude 10.0000 to 10.1000"));
        assertTrue(answer.contains("Listing 2 of them as a sample"));
        assertTrue(answer.contains("- p1 {lat=10.0, lon=20.0} {name=north harbour fire"));
        // A quoted phrase is passed on as query_string text, so the suggested request must escape
        // those quotes inside its JSON.
        assertTrue(Answers.of(GeoLayerTool.Factory.getInstance().create(Map.of()), Map.of("index", "places", "query", "\"harbour\""))
            .contains("POST it with {\"query\":{\"query_string\":{\"query\":\"\\\"harbour\\\"\"}}}\n"));

        assertEquals("No geometry field found in [notes], so it holds nothing that can be placed on a map.",
            Answers.of(GeoLayerTool.Factory.getInstance().create(Map.of()), Map.of("index", "notes")));
    }

    @Test
    void contourTracesDensityOrDerivedLevels() {
        // Density contours are expected at fixed fractions of the peak, so the 50% area holds more
        // documents (5) than the 90% area (3).
        String density = Answers.of(ContourTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "places", "precision", "4"));
        assertTrue(density.startsWith("3 regions of concentration were found in [places] on field [location]."), density);
        assertTrue(density.contains("- the area above 90% of peak density, holding 3 documents\n"));
        assertTrue(density.contains("- the area above 50% of peak density, holding 5 documents\n"));

        // With [weight_field], the levels come from the field's values instead: over 1 to 9 the
        // median is 5, the upper quartile 7 and the top decile 8.2.
        String derived = Answers.of(ContourTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "places", "weight_field", "reading", "precision", "4"));
        assertTrue(derived.contains("traced at 5 (the median), 7 (the upper quartile) and 8.200 (the top decile),"
            + " from values ranging 1 to 9"), derived);
        assertTrue(derived.contains("- where the average [reading] is at least 7, holding 3 documents"));

        // A field that is 7 everywhere leaves no level to trace, so a sentence replaces the
        // contours.
        assertEquals("Every value of [level] is 7, so its average is the same everywhere and there is no contour to draw.",
            Answers.of(ContourTool.Factory.getInstance().create(Map.of()), Map.of("index", "places", "weight_field", "level")));
    }

    @Test
    void convexHullOutlinesMatchesOrAnswersAPoint() {
        // Five matching points give a four-corner polygon whose GeoJSON ring repeats its first
        // corner, [20.0,10.0], to close it.
        String hull = Answers.of(ConvexHullTool.Factory.getInstance().create(Map.of()), Map.of("index", "places"));
        assertTrue(hull.startsWith("The outline of [places] on field [location] encloses 5 values in a polygon with 4 corners."), hull);
        assertTrue(hull.contains("\"coordinates\":[[[20.0,10.0],[20.9,10.9],[21.0,11.0],[20.1,10.1],[20.0,10.0]]]"));

        // A query matching a single location gives a Point rather than a polygon.
        String point = Answers.of(ConvexHullTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "places", "query", "quay"));
        assertTrue(point.contains("encloses 1 value. It is a single point"), point);
        assertTrue(point.contains("{\"type\":\"Point\",\"coordinates\":[20.05,10.05]}"));
    }

    @Test
    void geoLineTracesOnePathPerThingSimplifiedOrTruncated() {
        // Fixes are grouped per [vessel], ordered by [seen] and capped at 2 points per path by
        // [size].
        Map<String, String> tracks = Map.of("index", "places", "group_by", "vessel", "sort", "seen", "size", "2");
        // Vessel A has 3 fixes, over the cap, so its path is simplified to 2 points, while B's 2
        // fixes fit and are kept whole.
        String simplified = Answers.of(GeoLineTool.Factory.getInstance().create(Map.of()), tracks);
        assertTrue(simplified.startsWith("2 paths were traced in [places], one per vessel."), simplified);
        assertTrue(simplified.contains("- A: 2 points out of 3 fixes — simplified"));
        assertTrue(simplified.contains("- B: 2 points, the complete set of 2 fixes."));

        // A mutable copy is needed because Map.of cannot be changed; [overflow] set to truncate
        // marks A as truncated instead of simplified.
        Map<String, String> truncate = new java.util.HashMap<>(tracks);
        truncate.put("overflow", "truncate");
        assertTrue(Answers.of(GeoLineTool.Factory.getInstance().create(Map.of()), truncate)
            .contains("- A: 2 points out of 3 fixes — TRUNCATED"));
    }

    @Test
    void temporalCoverageListsAcquisitionsAndTheLongestGap() {
        // Worked gap: acquisitions on 2024-03-01 and 2024-03-20 are 19 days apart, and with only
        // two dates that is the longest gap.
        String answer = Answers.of(TemporalCoverageTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "scenes", "time_field", "acquired"));
        assertTrue(answer.contains("2 distinct acquisitions of [scenes], dated by [acquired]."), answer);
        assertTrue(answer.contains("The most recent is 2024-03-20T00:00:00Z; the oldest is 2024-03-01T00:00:00Z."));
        assertTrue(answer.contains("The longest gap in the examined window is 19.0 days"));
        assertTrue(answer.contains("- 2024-03-01T00:00:00Z (2 documents)"));
    }

    @Test
    void changeDetectionComparesClassesAndRegions() {
        // [compare] takes two dates separated by a comma, and [detail] set to regions lists single
        // documents as well as per-class totals.
        String answer = Answers.of(ChangeDetectionTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "scenes", "time_field", "acquired", "baseline", "2024-03-01", "compare", "2024-03-15,2024-03-31",
                "label_field", "class", "measure_field", "area", "detail", "regions"));
        assertTrue(answer.contains("- urban appeared: 1 region totalling 3.00 of [area]"), answer);
        assertTrue(answer.contains("- water disappeared: it held 1 region totalling 4.00 of [area] in the baseline"));
        // Worked change: forest [area] going from 10 to 12 is (12 - 10) / 10 = +20.0%.
        assertTrue(answer.contains("- forest: 1 region totalling 10.00 of [area] to 1 region totalling 12.00 of [area] (+20.0% of [area])"));
        assertTrue(answer.contains("New in the compare window (1):\n- s4 [urban]"));
        assertTrue(answer.contains("Gone since the baseline (1):\n- s2 [water]"));
        // A wildcard index pattern, with [measure_field] left out, is expected to find the same
        // new region.
        assertTrue(Answers.of(ChangeDetectionTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "scen*", "time_field", "acquired", "baseline", "2024-03-01", "compare", "2024-03-15,2024-03-31",
                "label_field", "class", "detail", "regions")).contains("New in the compare window (1):\n- s4 [urban]"));
    }

    @Test
    void conceptSearchExpandsUpwardAndReportsCoverage() {
        // [automobile] resolves to concept 2 in the vocabulary named by [vocabulary]; a1, a2 and
        // a4 are expected, but not a3.
        String answer = Answers.of(ConceptSearchTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "articles", "vocabulary", "vocabulary", "term", "automobile"));
        assertTrue(answer.startsWith("3 documents are about concept 2 in [articles]."), answer);
        // Coverage counts documents linked to any concept, not just this one: 4 of 5 is 80.0%.
        assertTrue(answer.contains("4 of 5 documents in [articles] are linked to any concept (80.0%)."));
        assertTrue(answer.contains("- a1 ") && answer.contains("- a2 ") && answer.contains("- a4 ") && !answer.contains("- a3 "));

        // An unknown term stops the tool before any search is run.
        assertTrue(Answers.of(ConceptSearchTool.Factory.getInstance().create(Map.of()),
                Map.of("index", "articles", "vocabulary", "vocabulary", "term", "boat"))
            .startsWith("The vocabulary [vocabulary] has no concept called [boat], so nothing was searched for."));
        // Adding [query] ranks the same three documents by that text; since all of them fit, every
        // one is listed, with a2 first.
        String ranked = Answers.of(ConceptSearchTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "articles", "vocabulary", "vocabulary", "term", "automobile", "query", "car"));
        assertTrue(ranked.startsWith("3 documents are about concept 2 in [articles], ranked by [car].\n")
            && ranked.contains("These are all of them:\n- a2 "), ranked);
    }

    @Test
    void reprojectionReportsThePipelineMarkings() {
        // The answer reports the markings the pipeline leaves: output projection, resampling
        // method, and the share of output outside the source.
        String answer = Answers.of(ReprojectImageryTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "scenes", "search_pipeline", "to-web-mercator", "query", "forest"));
        assertTrue(answer.startsWith("2 scenes from [scenes], fetched through pipeline [to-web-mercator]."), answer);
        assertTrue(answer.contains("The imagery is in EPSG:3857, resampled nearest."));
        assertTrue(answer.contains("Coverage is incomplete: 3% of the output lies outside the source."));

        // An undefined pipeline is reported as answer text, not thrown.
        assertTrue(Answers.of(ReprojectImageryTool.Factory.getInstance().create(Map.of()),
                Map.of("index", "scenes", "search_pipeline", "nope"))
            .startsWith("Could not fetch imagery from [scenes] through pipeline [nope]: pipeline [nope] is not defined"));
    }
}
