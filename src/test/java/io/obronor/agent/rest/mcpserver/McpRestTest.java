package io.obronor.agent.rest.mcpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.agent.action.mcpserver.McpStatelessServerHolder;
import io.obronor.agent.action.mcpserver.McpToolsHelper;
import io.obronor.agent.action.mcpserver.TransportMcpServerAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsListAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRegisterAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRegisterOnNodesAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRemoveAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRemoveOnNodesAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsUpdateAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsUpdateOnNodesAction;
import io.obronor.agent.tools.CheckAnalysisTool;
import io.obronor.agent.tools.ReportTool;
import io.obronor.agent.transport.mcpserver.action.MLMcpServerAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsListAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterOnNodesAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveOnNodesAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateOnNodesAction;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.settings.Settings;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;
import io.skylite.node.Injector;
import io.skylite.node.Node;
import io.skylite.node.NodeClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Registering, listing, updating and removing MCP tools, and the MCP server, through the REST handlers. */
class McpRestTest {
    private final NodeClient client = new NodeClient(Node.of(Map.of()));
    private final ClusterService cluster = new ClusterService(Settings.EMPTY);
    private final MLFeatureEnabledSetting features = new MLFeatureEnabledSetting(cluster, Settings.EMPTY);
    private final Map<String, Tool.Factory<?>> factories = Map.of("ReportTool", ReportTool.Factory.getInstance(),
        "CheckAnalysisTool", CheckAnalysisTool.Factory.getInstance());

    McpRestTest() {
        McpToolsHelper helper = new McpToolsHelper(client, new ToolFactoryWrapper(factories));
        Injector injector = new Injector(List.of(client, new TransportService(), new ActionFilters(), helper,
            new McpStatelessServerHolder(helper, client, client.threadPool())));
        client.register(MLMcpToolsRegisterAction.INSTANCE, injector.get(TransportMcpToolsRegisterAction.class)::execute);
        client.register(MLMcpToolsRegisterOnNodesAction.INSTANCE, injector.get(TransportMcpToolsRegisterOnNodesAction.class)::execute);
        client.register(MLMcpToolsListAction.INSTANCE, injector.get(TransportMcpToolsListAction.class)::execute);
        client.register(MLMcpToolsUpdateAction.INSTANCE, injector.get(TransportMcpToolsUpdateAction.class)::execute);
        client.register(MLMcpToolsUpdateOnNodesAction.INSTANCE, injector.get(TransportMcpToolsUpdateOnNodesAction.class)::execute);
        client.register(MLMcpToolsRemoveAction.INSTANCE, injector.get(TransportMcpToolsRemoveAction.class)::execute);
        client.register(MLMcpToolsRemoveOnNodesAction.INSTANCE, injector.get(TransportMcpToolsRemoveOnNodesAction.class)::execute);
        client.register(MLMcpServerAction.INSTANCE, injector.get(TransportMcpServerAction.class)::execute);
    }

    @AfterEach
    void close() {
        McpStatelessServerHolder.shutdown();
    }

    private RestResponse call(BaseRestHandler handler, String body) {
        CompletableFuture<RestResponse> answer = new CompletableFuture<>();
        handler.handleRequest(new RestRequest("POST", "", Map.of(), body), answer::complete, client);
        return answer.orTimeout(30, TimeUnit.SECONDS).join();
    }

    private String mcp(String message) {
        RestResponse response = call(new RestMcpServerAction(features), message);
        return response.content();
    }

    @Test
    void toolsAreRegisteredListedCalledUpdatedAndRemoved() {
        RestResponse registered = call(new RestMLMcpToolsRegisterAction(factories, cluster, features),
            "{\"tools\":[{\"type\":\"ReportTool\",\"name\":\"report\"},{\"type\":\"CheckAnalysisTool\"}]}");
        assertEquals("{\"created\":[\"report\",\"CheckAnalysisTool\"]}", registered.content());
        String listed = call(new RestMLMcpToolsListAction(features), null).content();
        assertTrue(listed.contains("{\"type\":\"ReportTool\",\"name\":\"report\"}"), listed);

        assertTrue(mcp("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-03-26\","
            + "\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}}").contains("\"serverInfo\""));
        String tools = mcp("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}");
        assertTrue(tools.contains("\"name\":\"report\"") && tools.contains("\"name\":\"CheckAnalysisTool\""), tools);
        String called = mcp("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"CheckAnalysisTool\","
            + "\"arguments\":{\"code\":\"select a from orders\",\"tables\":\"orders\"}}}");
        assertTrue(called.contains("Cleared: every statement reads"), called);
        assertNull(mcp("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}"));

        assertEquals("{\"updated\":[\"report\"]}", call(new RestMLMcpToolsUpdateAction(cluster, features),
            "{\"tools\":[{\"name\":\"report\",\"description\":\"Writes the findings up\"}]}").content());
        assertTrue(mcp("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/list\"}").contains("\"description\":\"Writes the findings up\""));

        assertEquals("{\"removed\":[\"report\"]}", call(new RestMLMcpToolsRemoveAction(cluster, features), "[\"report\"]").content());
        assertTrue(!mcp("{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"tools/list\"}").contains("\"report\""));
        assertTrue(!call(new RestMLMcpToolsListAction(features), null).content().contains("\"report\""));
    }

    @Test
    void refusals() {
        RestResponse unknownType = call(new RestMLMcpToolsRegisterAction(factories, cluster, features), "{\"tools\":[{\"type\":\"Nope\"}]}");
        assertEquals(400, unknownType.status());
        assertTrue(unknownType.content().contains("Unrecognized tool type [Nope]"));
        call(new RestMLMcpToolsRegisterAction(factories, cluster, features), "{\"tools\":[{\"type\":\"ReportTool\"}]}");
        RestResponse again = call(new RestMLMcpToolsRegisterAction(factories, cluster, features), "{\"tools\":[{\"type\":\"ReportTool\"}]}");
        assertEquals(409, again.status());
        assertEquals(404, call(new RestMLMcpToolsUpdateAction(cluster, features), "{\"tools\":[{\"name\":\"ghost\"}]}").status());
        assertEquals(404, call(new RestMLMcpToolsRemoveAction(cluster, features), "[\"ghost\"]").status());

        assertTrue(mcp("{\"jsonrpc\":\"2.0\",\"id\":9}").contains("\"code\":-32600"));
        assertTrue(mcp("not json").contains("\"code\":-32700"));
    }
}
