package io.obronor.agent.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.agent.action.agents.DeleteAgentTransportAction;
import io.obronor.agent.action.agents.GetAgentTransportAction;
import io.obronor.agent.action.agents.TransportRegisterAgentAction;
import io.obronor.agent.action.agents.TransportSearchAgentAction;
import io.obronor.agent.action.tools.GetToolTransportAction;
import io.obronor.agent.action.tools.ListToolsTransportAction;
import io.obronor.agent.tools.ReportTool;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.Strings;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.settings.Settings;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;
import io.skylite.ml.common.transport.agent.MLAgentDeleteAction;
import io.skylite.ml.common.transport.agent.MLAgentGetAction;
import io.skylite.ml.common.transport.agent.MLRegisterAgentAction;
import io.skylite.ml.common.transport.agent.MLSearchAgentAction;
import io.skylite.ml.common.transport.tools.MLGetToolAction;
import io.skylite.ml.common.transport.tools.MLListToolsAction;
import io.skylite.node.Injector;
import io.skylite.node.Node;
import io.skylite.node.NodeClient;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Agents and the tool catalogue, through their REST handlers and transport actions on the stand-in node. */
class AgentRestTest {
    private final NodeClient client = new NodeClient(Node.of(Map.of()));
    private final MLFeatureEnabledSetting features = new MLFeatureEnabledSetting(new ClusterService(Settings.EMPTY), Settings.EMPTY);
    private final Map<String, Tool.Factory<?>> factories = Map.of("ReportTool", ReportTool.Factory.getInstance());

    AgentRestTest() {
        Injector injector = new Injector(List.of(client, new TransportService(), new ActionFilters()));
        client.register(MLRegisterAgentAction.INSTANCE, injector.get(TransportRegisterAgentAction.class)::execute);
        client.register(MLAgentGetAction.INSTANCE, injector.get(GetAgentTransportAction.class)::execute);
        client.register(MLAgentDeleteAction.INSTANCE, injector.get(DeleteAgentTransportAction.class)::execute);
        client.register(MLSearchAgentAction.INSTANCE, injector.get(TransportSearchAgentAction.class)::execute);
        client.register(MLListToolsAction.INSTANCE, injector.get(ListToolsTransportAction.class)::execute);
        client.register(MLGetToolAction.INSTANCE, injector.get(GetToolTransportAction.class)::execute);
    }

    private RestResponse call(BaseRestHandler handler, String path, Map<String, String> params, String body) {
        RestResponse[] answer = new RestResponse[1];
        handler.handleRequest(new RestRequest("POST", path, params, body), response -> answer[0] = response, client);
        return answer[0];
    }

    @Test
    void registerGetSearchAndDeleteAnAgent() {
        RestResponse registered = call(new RestMLRegisterAgentAction(features), "", Map.of(),
            "{\"name\":\"reporter\",\"type\":\"flow\",\"tools\":[{\"type\":\"ReportTool\",\"parameters\":{\"format\":\"html\"}}]}");
        assertEquals(200, registered.status(), registered.content());
        String id = String.valueOf(Strings.fromJson(registered.content(), Map.class).get("agent_id"));

        RestResponse got = call(new RestMLGetAgentAction(features), "", Map.of("agent_id", id), null);
        assertEquals("{\"name\":\"reporter\",\"type\":\"flow\",\"tools\":[{\"type\":\"ReportTool\",\"parameters\":{\"format\":\"html\"}}],"
            + "\"parameters\":{}}", got.content());

        RestResponse found = call(new RestMLSearchAgentAction(features), "", Map.of(),
            "{\"query\":{\"term\":{\"name\":\"reporter\"}}}");
        assertTrue(found.content().contains("\"total\":{\"value\":1,\"relation\":\"eq\"}"), found.content());
        assertTrue(found.content().contains("\"_id\":\"" + id + "\""));

        assertEquals(200, call(new RestMLDeleteAgentAction(features), "", Map.of("agent_id", id), null).status());
        RestResponse gone = call(new RestMLGetAgentAction(features), "", Map.of("agent_id", id), null);
        assertEquals(404, gone.status());
        assertTrue(gone.content().contains("Failed to find agent with the provided agent id: " + id));
        assertEquals(404, call(new RestMLDeleteAgentAction(features), "", Map.of("agent_id", id), null).status());
    }

    @Test
    void aRegisterBodyWithoutTheFieldsAnAgentNeedsIsRefused() {
        RestResponse noName = call(new RestMLRegisterAgentAction(features), "", Map.of(), "{\"type\":\"flow\"}");
        assertEquals(400, noName.status());
        assertTrue(noName.content().contains("an agent needs a [name]"));
        assertEquals(400, call(new RestMLRegisterAgentAction(features), "", Map.of(), "{\"name\":\"a\",\"type\":\"chat\"}").status());
        assertEquals(0, call(new RestMLSearchAgentAction(features), "", Map.of(), null).content().indexOf("{\"timed_out\":false,\"hits\":{\"total\":{\"value\":0"));
    }

    @Test
    void listAndGetTools() {
        RestResponse list = call(new RestMLListToolsAction(factories), "", Map.of(), null);
        assertTrue(list.content().startsWith("[{\"name\":\"ReportTool\",\"type\":\"ReportTool\",\"description\":\"Use this tool to turn findings"),
            list.content());
        RestResponse one = call(new RestMLGetToolAction(factories), "", Map.of("tool_name", "ReportTool"), null);
        assertTrue(one.content().contains("\"version\":\"v1.0\",\"attributes\":{\"input_schema\""), one.content());
        RestResponse unknown = call(new RestMLGetToolAction(factories), "", Map.of("tool_name", "NoSuchTool"), null);
        assertEquals(404, unknown.status());
        assertTrue(unknown.content().contains("Failed to find tool with the provided tool name: NoSuchTool"));
    }
}
