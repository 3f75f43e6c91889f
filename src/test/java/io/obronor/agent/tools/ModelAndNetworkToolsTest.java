/*
 * Initialises the routing, planning, vector, retrieval, imagery and query-planning factories with
 * the node client, then asserts on each tool's text answer through Answers. The route and plan
 * tests read the same [roads] graph, so their costs agree. Query planning is the one tool whose
 * failures are expected to be thrown rather than answered.
 */
package io.obronor.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.skylite.core.client.Client;
import io.skylite.core.xcontent.NamedXContentRegistry;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tools that ask the node to route, plan, embed and predict, each through its Factory. */
class ModelAndNetworkToolsTest {

    @BeforeAll
    static void init() {
        Client client = TestNode.client();
        RouteTool.Factory.getInstance().init(client);
        PlanTool.Factory.getInstance().init(client);
        VectorDBTool.Factory.getInstance().init(client);
        RAGTool.Factory.getInstance().init(client);
        SimilarImageryTool.Factory.getInstance().init(client);
        QueryPlanningTool.Factory.getInstance().init(client, NamedXContentRegistry.EMPTY);
    }

    /**
     * Every route call uses the [edge] field of [roads], weighted by [seconds], so only the two
     * node ids vary.
     */
    private static String route(String from, String to) {
        return Answers.of(RouteTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "roads", "field", "edge", "weight_field", "seconds", "from", from, "to", to));
    }

    @Test
    void routeFindsTheCheapestPathOrSaysThereIsNone() {
        assertEquals("A route from 1 to 4 exists: 3 hops, total cost 240 in whatever units [seconds] holds.\n"
            + "The nodes to travel, in order: [1, 2, 3, 4]\n", route("1", "4"));
        // An unreachable node and a non-numeric id are both answered with an explanation rather
        // than a failure.
        assertTrue(route("1", "6").startsWith("There is no route from 1 to 6 through [edge]."));
        assertTrue(route("x", "6").startsWith("[from] and [to] must be node ids, which are numbers"));
    }

    @Test
    void planVisitsReachableStopsAndListsTheRest() {
        // The stops' [node] values are ids in the same [roads] graph; [duration_minutes] adds time
        // at a stop, and [window] can delay leaving it.
        String plan = Answers.of(PlanTool.Factory.getInstance().create(Map.of()), Map.of(
            "index", "roads", "weight_field", "seconds", "origin", "{\"node\":1}", "start", "2026-10-07T09:00",
            "stops", "[{\"id\":\"depot\",\"node\":4,\"duration_minutes\":10},"
                + "{\"id\":\"mid\",\"node\":2,\"window\":{\"start\":\"09:30\"}},{\"id\":\"far\",\"node\":6}]"));
        // The start without a zone is reported in UTC. Depot and mid are planned in that order,
        // and [far] is listed apart.
        assertTrue(plan.startsWith("Planned 2 of 3 stops (optimize order, every order tried), starting 2026-10-07T09:00Z"
            + " and finishing 2026-10-07T09:30Z."), plan);
        // Worked: the 240 seconds from node 1 to node 4, the cost the route test expects, put
        // arrival at 09:04, and 10 minutes at the stop move departure to 09:14.
        assertTrue(plan.contains("1. depot: arrive 2026-10-07T09:04Z, leave 2026-10-07T09:14Z."));
        // Mid is reached 150 seconds later at 09:16:30, before its window opens, so the stop waits
        // until 09:30 and the plan ends there.
        assertTrue(plan.contains("2. mid: arrive 2026-10-07T09:16:30Z, wait 14 min for the window, leave 2026-10-07T09:30Z."));
        // Reachability of the left-out stop is judged from node 2, the last planned stop, not from
        // the origin.
        assertTrue(plan.contains("Not planned: far (unreachable) no path from node 2 to node 6."));
    }

    @Test
    void vectorSearchReturnsTheNearestDocumentsWithTheirSourceFields() {
        // [k] of 2 limits the answer to two hits, one JSON line each.
        String hits = Answers.of(VectorDBTool.Factory.getInstance().create(
                Map.of("index", "library", "embedding_field", "embedding", "model_id", "embedder", "k", "2")),
            Map.of("query_text", "container ships in the harbour", "source_fields", "[\"text\"]"));
        String[] lines = hits.split("\n");
        assertEquals(2, lines.length, hits);
        assertTrue(lines[0].startsWith("{\"_index\":\"library\",\"_id\":\"d3\""));
        assertTrue(lines[1].endsWith("\"_source\":{\"text\":\"harbour cranes load container ships\"}}"));
    }

    @Test
    void ragAnswersFromTheRetrievedContext() {
        // Retrieval keeps only one document. Since [echo] returns its prompt, the answer should
        // show the retrieved hit as context, followed by the question.
        String answer = Answers.of(RAGTool.Factory.getInstance().create(Map.of("index", "library", "embedding_field",
                "embedding", "model_id", "embedder", "k", "1", "inference_model_id", "echo", "source_fields", "text")),
            Map.of("query_text", "wheat farms"));
        assertTrue(answer.startsWith("Context:\n{\"_index\":\"library\",\"_id\":\"d2\""), answer);
        assertTrue(answer.contains("\"_source\":{\"text\":\"wheat harvest on river farms\"}}"));
        assertTrue(answer.contains("Question: wheat farms"));
    }

    @Test
    void similarImageryByStoredImageOrUri() {
        // [like] takes the query image from document [i1], which is expected to be left out of its
        // own results.
        String like = Answers.of(SimilarImageryTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "imagery", "embedding_field", "embedding", "like", "i1", "label_field", "label"));
        assertTrue(like.contains("- harbour (i2), score 0.9226\n- desert (i3), score 0.8000\n"), like);
        assertTrue(like.contains("[i1] is excluded from its own results."));

        String byUri = Answers.of(SimilarImageryTool.Factory.getInstance().create(Map.of()), Map.of("index", "imagery",
            "embedding_field", "embedding", "image_uri", "s3://new/harbour/ships.png", "model_id", "embedder", "label_field", "label"));
        // Searching by [image_uri] is given a [model_id] as well, and then [i1] may appear among
        // the results.
        assertTrue(byUri.contains("- harbour (i2), score 0.8571\n- harbour (i1)"), byUri);

        // An unknown [like] id is answered with a sentence rather than a failure.
        assertEquals("There is no document [i9] in [imagery], so there is no image to find others like.\n",
            Answers.of(SimilarImageryTool.Factory.getInstance().create(Map.of()),
                Map.of("index", "imagery", "embedding_field", "embedding", "like", "i9")));
    }

    @Test
    void queryPlanningReturnsTheModelsSearchBodyAndFailsWithTheModel() {
        // The expected body nests the supplied fallback search under [query] and reports
        // used_fallback as false.
        String body = Answers.of(QueryPlanningTool.Factory.getInstance().create(
                Map.of("model_id", "echo", "fallback_query", "{\"query\":{\"term\":{\"kind\":\"fire\"}}}")),
            Map.of("index", "places", "question", "fires near the harbour", "include_sample_doc", "true"));
        assertEquals("{\"query\":{\"query\":{\"term\":{\"kind\":\"fire\"}}},\"used_fallback\":false}", body);

        // These failures are thrown: Answers wraps the tool's exception, and the wrapper's message
        // carries the cause's text, so contains finds the tool's wording.
        assertTrue(assertThrows(IllegalStateException.class, () -> Answers.of(QueryPlanningTool.Factory.getInstance()
                .create(Map.of("model_id", "echo")), Map.of("index", "nowhere", "question", "x")))
            .getMessage().contains("Failed to fetch index mapping for [nowhere]"));
        assertTrue(assertThrows(IllegalStateException.class, () -> Answers.of(QueryPlanningTool.Factory.getInstance()
                .create(Map.of("model_id", "missing")), Map.of("index", "places", "question", "x")))
            .getMessage().contains("model [missing] not found"));
    }
}
