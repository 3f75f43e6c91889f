/*
 * Tests the plug-in end to end. One example host, started for the whole class from a stub data
 * file, serves its REST and MCP endpoints, which the tests drive with the JDK HttpClient. The
 * helpers build on each other: send targets the loopback port, ok also asserts a 200, mcp wraps a
 * JSON-RPC 2.0 call, and register returns the new agent's id. All tests share the host, so
 * whatever one registers stays visible to the others. Teardown checks that closing the host also
 * shuts down the MCP handler and the HTTP listener.
 */
package io.obronor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.agent.action.mcpserver.McpStatelessServerHolder;
import io.skylite.core.common.Strings;
import io.skylite.core.settings.Settings;
import io.skylite.node.ExampleHost;
import io.skylite.node.Node;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in started in the example host on a free loopback port, used over HTTP as a user would. */
class NodeHttpTest {
    /**
     * One client is shared by every request in every test.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set once in start and read by every helper and by close.
     */
    private static ExampleHost host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port; the real port is read back through host.port().
        host = ExampleHost.start(Node.load(Path.of("stubs/example-data.json")), Settings.EMPTY, 0);
    }

    @AfterAll
    static void close() throws Exception {
        // The port is read before closing, because the last check needs it to prove nothing
        // listens there any more.
        int port = host.port();
        host.close();
        // Closing the host must also clear the stateless MCP server, so asking for its handler
        // then throws IllegalStateException.
        assertThrows(IllegalStateException.class, McpStatelessServerHolder::getHandler);
        // Connection refused on the old port shows the HTTP listener has stopped.
        assertThrows(ConnectException.class, () -> HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
            HttpResponse.BodyHandlers.ofString()));
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // A null body sends no body at all, which is how the GET and DELETE calls are made.
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static String ok(String method, String path, String body) throws Exception {
        HttpResponse<String> response = send(method, path, body);
        // The response body is the assertion message, so an unexpected status shows the server's
        // error text.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String mcp(String method, String params) throws Exception {
        // The request id is always 1. params is inserted as raw JSON, so callers pass object text
        // such as "{}".
        return ok("POST", "/_plugins/_ml/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}");
    }

    private static String register(String agent) throws Exception {
        // The JSON reply is parsed into a map, and agent_id is returned as text for use in later
        // URLs and tool parameters.
        return String.valueOf(Strings.fromJson(ok("POST", "/_plugins/_ml/agents/_register", agent), Map.class).get("agent_id"));
    }

    @Test
    void agentsAreRegisteredReadSearchedAndDeleted() throws Exception {
        String id = register("{\"name\":\"reporter\",\"type\":\"flow\",\"tools\":[{\"type\":\"ReportTool\",\"parameters\":{\"format\":\"html\"}}]}");
        // The stored agent comes back as registered, with an empty parameters object added because
        // none was given.
        assertEquals("{\"name\":\"reporter\",\"type\":\"flow\",\"tools\":[{\"type\":\"ReportTool\",\"parameters\":{\"format\":\"html\"}}],"
            + "\"parameters\":{}}", ok("GET", "/_plugins/_ml/agents/" + id, null));
        String found = ok("POST", "/_plugins/_ml/agents/_search", "{\"query\":{\"term\":{\"name\":\"reporter\"}}}");
        // A total of 1 with relation eq means exactly one agent matched the name.
        assertTrue(found.contains("\"total\":{\"value\":1,\"relation\":\"eq\"}") && found.contains("\"_id\":\"" + id + "\""), found);

        assertEquals("{\"_id\":\"" + id + "\",\"result\":\"deleted\"}", ok("DELETE", "/_plugins/_ml/agents/" + id, null));
        HttpResponse<String> gone = send("GET", "/_plugins/_ml/agents/" + id, null);
        assertEquals(404, gone.statusCode());
        assertTrue(gone.body().contains("Failed to find agent with the provided agent id: " + id));
        // Deleting an agent that is already gone is a 404 as well, not a silent success.
        assertEquals(404, send("DELETE", "/_plugins/_ml/agents/" + id, null).statusCode());

        HttpResponse<String> noName = send("POST", "/_plugins/_ml/agents/_register", "{\"type\":\"flow\"}");
        assertEquals(400, noName.statusCode());
        assertTrue(noName.body().contains("an agent needs a [name]"));
        // A chat-type agent that gives only a name is refused with 400 as well.
        assertEquals(400, send("POST", "/_plugins/_ml/agents/_register", "{\"name\":\"a\",\"type\":\"chat\"}").statusCode());
    }

    @Test
    void toolsAreListedWithTheExtensionsAndReadOneByOne() throws Exception {
        String tools = ok("GET", "/_plugins/_ml/tools", null);
        // ShoutTool is supplied by TestExtension, so its presence shows extension tools are listed
        // with the rest.
        for (String name : List.of("ShoutTool", "PlanTool", "ConvexHullTool", "VisualizationTool", "McpSseTool")) {
            assertTrue(tools.contains("{\"name\":\"" + name + "\""), name);
        }
        assertTrue(ok("GET", "/_plugins/_ml/tools/ReportTool", null)
            .startsWith("{\"name\":\"ReportTool\",\"type\":\"ReportTool\",\"description\":\"Use this tool to turn findings"));
        HttpResponse<String> unknown = send("GET", "/_plugins/_ml/tools/NoSuchTool", null);
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("Failed to find tool with the provided tool name: NoSuchTool"));
    }

    @Test
    void mcpToolsAreRegisteredServedUpdatedAndRemoved() throws Exception {
        // Each created tool is reported under its name, and the tool given no name is reported
        // under its type.
        assertEquals("{\"created\":[\"report\",\"ShoutTool\"]}", ok("POST", "/_plugins/_ml/mcp/tools/_register",
            "{\"tools\":[{\"type\":\"ReportTool\",\"name\":\"report\"},{\"type\":\"ShoutTool\"}]}"));
        assertTrue(ok("GET", "/_plugins/_ml/mcp/tools/_list", null).contains("{\"type\":\"ReportTool\",\"name\":\"report\"}"));

        assertTrue(mcp("initialize", "{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}")
            .contains("\"serverInfo\""));
        // A notification carries no id, so the server answers 202 instead of a JSON-RPC result.
        assertEquals(202, send("POST", "/_plugins/_ml/mcp", "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode());
        String listed = mcp("tools/list", "{}");
        assertTrue(listed.contains("\"name\":\"report\"") && listed.contains("\"name\":\"ShoutTool\""), listed);
        assertTrue(mcp("tools/call", "{\"name\":\"ShoutTool\",\"arguments\":{\"text\":\"hello\"}}").contains("\"text\":\"HELLO\""));
        // Arguments without text fail ShoutTool's validate. The failure comes back as a tool
        // result with isError true, not as a protocol error.
        assertTrue(mcp("tools/call", "{\"name\":\"ShoutTool\",\"arguments\":{}}")
            .contains("\"text\":\"Invalid parameters for tool [ShoutTool]\"}],\"isError\":true"));

        // An update finds the tool by name alone and changes only the fields given; MCP tools/list
        // shows the new description straight away.
        assertEquals("{\"updated\":[\"report\"]}", ok("POST", "/_plugins/_ml/mcp/tools/_update",
            "{\"tools\":[{\"name\":\"report\",\"description\":\"Writes the findings up\"}]}"));
        assertTrue(mcp("tools/list", "{}").contains("\"description\":\"Writes the findings up\""));

        assertEquals("{\"removed\":[\"report\"]}", ok("POST", "/_plugins/_ml/mcp/tools/_remove", "[\"report\"]"));
        // Removal takes effect both in what MCP clients see and in the plug-in's own tool list.
        assertFalse(mcp("tools/list", "{}").contains("\"report\""));
        assertFalse(ok("GET", "/_plugins/_ml/mcp/tools/_list", null).contains("\"report\""));
    }

    @Test
    void mcpRefusals() throws Exception {
        HttpResponse<String> unknownType = send("POST", "/_plugins/_ml/mcp/tools/_register", "{\"tools\":[{\"type\":\"Nope\"}]}");
        assertEquals(400, unknownType.statusCode());
        assertTrue(unknownType.body().contains("Unrecognized tool type [Nope]"));
        ok("POST", "/_plugins/_ml/mcp/tools/_register", "{\"tools\":[{\"type\":\"CatIndexTool\"}]}");
        // Registering the same tool a second time is refused with 409 Conflict.
        assertEquals(409, send("POST", "/_plugins/_ml/mcp/tools/_register", "{\"tools\":[{\"type\":\"CatIndexTool\"}]}").statusCode());
        assertEquals(404, send("POST", "/_plugins/_ml/mcp/tools/_update", "{\"tools\":[{\"name\":\"ghost\"}]}").statusCode());
        assertEquals(404, send("POST", "/_plugins/_ml/mcp/tools/_remove", "[\"ghost\"]").statusCode());

        // JSON-RPC errors still come back with HTTP 200. A request with no method gets -32600, and
        // text that is not JSON gets -32700.
        assertTrue(ok("POST", "/_plugins/_ml/mcp", "{\"jsonrpc\":\"2.0\",\"id\":9}").contains("\"code\":-32600"));
        assertTrue(ok("POST", "/_plugins/_ml/mcp", "not json").contains("\"code\":-32700"));
    }

    @Test
    void agentsRunThroughAgentToolServedOverMcp() throws Exception {
        String flow = register("{\"name\":\"checked report\",\"type\":\"flow\",\"tools\":["
            + "{\"type\":\"CheckAnalysisTool\",\"name\":\"check\"},{\"type\":\"ReportTool\",\"parameters\":{\"title\":\"${parameters.check.output}\"}}]}");
        String chat = register("{\"name\":\"echo chat\",\"type\":\"conversational_flow\",\"tools\":["
            + "{\"type\":\"ShoutTool\",\"parameters\":{\"text\":\"${parameters.question}\"}}]}");
        // Each agent is served over MCP as an AgentTool entry that names the agent by id.
        ok("POST", "/_plugins/_ml/mcp/tools/_register", "{\"tools\":[{\"type\":\"AgentTool\",\"name\":\"checked_report\",\"parameters\":"
            + "{\"agent_id\":\"" + flow + "\"}},{\"type\":\"AgentTool\",\"name\":\"chat\",\"parameters\":{\"agent_id\":\"" + chat + "\"}}]}");

        String report = mcp("tools/call", "{\"name\":\"checked_report\",\"arguments\":{\"code\":\"select a from orders\",\"tables\":\"orders\"}}");
        assertTrue(report.contains("# Cleared: every statement reads"), report);

        // The conversation is kept in the store the extension supplied.
        assertTrue(mcp("tools/call", "{\"name\":\"chat\",\"arguments\":{\"question\":\"is anyone there\"}}").contains("IS ANYONE THERE"));
        // The chat agent kept its one exchange in TestExtension's map. This line checks the
        // record's toString form to confirm it holds exactly that question and its shouted answer.
        assertTrue(TestExtension.CONVERSATIONS.values().stream()
            .anyMatch(c -> c.toString().equals("[Interaction[input=is anyone there, response=IS ANYONE THERE]]")));
    }
}
