/*
 * Initialises each tool factory once with the node client, then runs one tool per test through
 * Answers and compares the text. A missing index is expected back as an ordinary answer, because
 * Answers would throw on a failure. The connector and MCP tests start a local HTTP server or an
 * embedded Tomcat on a free port and stop it in a finally block.
 */
package io.obronor.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.node.Node;
import io.skylite.node.NodeClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tools that read the cluster, run a model, call a connector or a remote MCP server, each through its Factory. */
class ClientToolsTest {

    @BeforeAll
    static void init() {
        // The factories are reached through getInstance, so this setup must run before any test
        // calls create.
        Client client = TestNode.client();
        ClusterService cluster = new ClusterService(Settings.EMPTY);
        CatIndexTool.Factory.getInstance().init(client, cluster);
        ListIndexTool.Factory.getInstance().init(client, cluster);
        IndexMappingTool.Factory.getInstance().init(client);
        SearchIndexTool.Factory.getInstance().init(client, NamedXContentRegistry.EMPTY);
        VisualizationsTool.Factory.getInstance().init(client);
        MLModelTool.Factory.getInstance().init(client);
        McpSseTool.Factory.getInstance().init();
    }

    @Test
    void indicesAreListedWithTheirCountsAndMappings() {
        // The listing is tab-separated under a header row, and the index [.dashboards] is expected
        // to be left out.
        String cat = Answers.of(CatIndexTool.Factory.getInstance().create(Map.of()), Map.of());
        assertTrue(cat.startsWith("index\tdocs.count\tfields\nplaces\t5\t7\nscenes\t4\t5\n"), cat);
        assertTrue(!cat.contains(".dashboards"));
        // The list tool answers CSV with a row number; one unknown name among several turns the
        // whole answer into an error message.
        assertEquals("row,index,docs.count,fields\n1,roads,6,2\n",
            Answers.of(ListIndexTool.Factory.getInstance().create(Map.of()), Map.of("indices", "roads")));
        assertEquals("Could not list [roads,nowhere]: no such index [nowhere]",
            Answers.of(ListIndexTool.Factory.getInstance().create(Map.of()), Map.of("indices", "roads,nowhere")));

        // The mapping is printed as compact JSON after the index name and is followed by a blank
        // line.
        assertEquals("index: roads\nmappings: {\"properties\":{\"edge\":{\"type\":\"graph_edge\"},\"seconds\":{\"type\":\"long\"}}}\n\n",
            Answers.of(IndexMappingTool.Factory.getInstance().create(Map.of()), Map.of("index", "roads")));
        assertEquals("Could not read the mapping of [nowhere]: no such index [nowhere]",
            Answers.of(IndexMappingTool.Factory.getInstance().create(Map.of()), Map.of("index", "nowhere")));
    }

    @Test
    void searchIndexRunsTheBodyGiven() {
        // [query] is a whole search body, and each hit comes back as one JSON line that keeps only
        // the requested source field.
        String hits = Answers.of(SearchIndexTool.Factory.getInstance().create(Map.of()),
            Map.of("index", "places", "query", "{\"query\":{\"term\":{\"kind\":\"flood\"}},\"_source\":[\"name\"]}"));
        assertEquals("{\"_index\":\"places\",\"_id\":\"p4\",\"_score\":1.0,\"_source\":{\"name\":\"old mill\"}}\n"
            + "{\"_index\":\"places\",\"_id\":\"p5\",\"_score\":1.0,\"_source\":{\"name\":\"south farm\"}}\n", hits);
    }

    @Test
    void visualizationsAreFoundByTitle() {
        // The lower-case input matches the capitalised title, and a search with no match gives a
        // plain sentence rather than an empty table.
        assertEquals("Title,Id\nHarbour traffic by hour,visualization:v1\n",
            Answers.of(VisualizationsTool.Factory.getInstance().create(Map.of()), Map.of("input", "harbour")));
        assertEquals("No Visualization found",
            Answers.of(VisualizationsTool.Factory.getInstance().create(Map.of()), Map.of("input", "rainfall")));
    }

    @Test
    void modelToolAnswersWhatTheModelSaid() {
        // With model [echo] the expected answer is the prompt unchanged.
        assertEquals("say hello", Answers.of(MLModelTool.Factory.getInstance().create(Map.of("model_id", "echo")),
            Map.of("prompt", "say hello")));
    }

    @Test
    void connectorToolAnswersWhatTheServiceReturned() throws Exception {
        // Port 0 lets the system choose a free port, and the handler upper-cases the request body,
        // so the answer shows exactly what the connector sent.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/shout", exchange -> {
            byte[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).toUpperCase().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            // The connector fills its body template from the tool's [text] parameter: "quiet
            // please" becomes {"text":"quiet please"}, which the server returns as {"TEXT":"QUIET
            // PLEASE"}.
            NodeClient client = new NodeClient(Node.of(Map.of("connectors", Map.of("shouter", Map.of(
                "url", "http://127.0.0.1:" + service.getAddress().getPort() + "/shout",
                "request_body", "{\"text\":\"${parameters.text}\"}")))));
            // This factory is initialised here, not in init, because its client must carry this
            // test's port.
            ConnectorTool.Factory.getInstance().init(client);
            assertEquals("{\"TEXT\":\"QUIET PLEASE\"}",
                Answers.of(ConnectorTool.Factory.getInstance().create(Map.of("connector_id", "shouter")), Map.of("text", "quiet please")));
        } finally {
            service.stop(0);
        }
    }

    @Test
    void mcpSseToolCallsAToolOnARemoteServer() throws Exception {
        // The remote [add] tool sums the integer arguments [a] and [b] and answers as text, so 2
        // and 3 give "5".
        HttpServletSseServerTransportProvider transport = HttpServletSseServerTransportProvider.builder()
            .messageEndpoint("/mcp/message").sseEndpoint("/sse").build();
        var server = McpServer.sync(transport).serverInfo("test", "1").toolCall(McpSchema.Tool.builder().name("add")
                .inputSchema(new McpSchema.JsonSchema("object", Map.of(), List.of(), false, null, null)).build(),
            (exchange, call) -> new McpSchema.CallToolResult(String.valueOf(((Number) call.arguments().get("a")).intValue()
                + ((Number) call.arguments().get("b")).intValue()), false))
            .build();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(0);
        Context context = tomcat.addContext("", null);
        // Async support is turned on because the SSE transport keeps its event stream open beyond
        // a single request.
        Tomcat.addServlet(context, "mcp", transport).setAsyncSupported(true);
        context.addServletMappingDecoded("/*", "mcp");
        // Calling getConnector before start creates the default connector, without which Tomcat
        // would listen on no port.
        tomcat.getConnector();
        tomcat.start();
        try {
            // The port is read after start, once the system has bound the one requested as 0.
            String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
            assertEquals("5", Answers.of(McpSseTool.Factory.getInstance().create(Map.of("server_url", url)),
                Map.of("tool_name", "add", "arguments", "{\"a\":2,\"b\":3}")));
        } finally {
            server.close();
            tomcat.stop();
            tomcat.destroy();
        }
        // Port 1 is expected to refuse the connection, and the failure should come back as answer
        // text rather than a thrown exception.
        String unreachable = Answers.of(McpSseTool.Factory.getInstance().create(Map.of("server_url", "http://127.0.0.1:1")),
            Map.of("tool_name", "add"));
        assertTrue(unreachable.startsWith("Could not call [add] on the MCP server at [http://127.0.0.1:1]"), unreachable);
    }
}
