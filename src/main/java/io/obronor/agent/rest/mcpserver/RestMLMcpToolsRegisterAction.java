/*
 * Accepts MCP tool registrations. tools() takes the tools array out of the JSON body and parses
 * each entry; this handler then checks every type against the factory map, and only a fully valid
 * list reaches the register action. The update handler reuses tools() with the type made optional,
 * so both endpoints read one body format.
 */
package io.obronor.agent.rest.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.obronor.agent.transport.mcpserver.requests.register.MLMcpToolsRegisterRequest;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.Strings;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /_plugins/_ml/mcp/tools/_register with {"tools": [{"type": .., "name": .., ...}]}. A type
 * that no tool factory makes is refused before anything is stored.
 */
public class RestMLMcpToolsRegisterAction extends BaseRestHandler {
    /**
     * Base of the list, register, remove and update routes, itself under the MCP server's path.
     */
    static final String TOOLS_PATH = RestMcpServerAction.MCP_PATH + "/tools";

    private final Map<String, Tool.Factory<?>> toolFactories;
    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLMcpToolsRegisterAction(final Map<String, Tool.Factory<?>> toolFactories, final ClusterService clusterService,
                                        final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.toolFactories = toolFactories;
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("POST", TOOLS_PATH + "/_register"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        RestMcpServerAction.checkEnabled(mlFeatureEnabledSetting);
        // true makes type mandatory on each entry, since the check below needs it to find a
        // factory; the update handler passes false.
        List<McpToolRegisterInput> tools = tools(request, true);
        for (McpToolRegisterInput tool : tools) {
            // All or nothing: one unknown type rejects the whole list before any request is built,
            // even if earlier entries were valid. Keys are matched exactly, case included.
            if (!toolFactories.containsKey(tool.type())) {
                throw new IllegalArgumentException("Unrecognized tool type [" + tool.type() + "] for tool [" + tool.name() + "]");
            }
        }
        MLMcpToolsRegisterRequest register = new MLMcpToolsRegisterRequest(tools);
        return channel -> client.execute(MLMcpToolsRegisterAction.INSTANCE, register, new RestToXContentListener<>(channel));
    }

    /** The tools of a {"tools": [...]} body. */
    @SuppressWarnings("unchecked")
    static List<McpToolRegisterInput> tools(final RestRequest request, final boolean typeRequired) {
        // A missing body gives null here, which the next check rejects with the same message as a
        // missing tools key.
        Object given = request.hasContent() ? Strings.fromJson(request.content(), Map.class).get("tools") : null;
        // The pattern binds list only when the value is a List; a string, a number, an object or
        // an empty array all fail with the one message.
        if (!(given instanceof List<?> list) || list.isEmpty()) {
            throw new IllegalArgumentException("The body must hold [tools], a non-empty array of tools");
        }
        List<McpToolRegisterInput> tools = new ArrayList<>();
        for (Object tool : list) {
            // One bad entry, as in {"tools": ["a"]}, rejects the whole body.
            if (!(tool instanceof Map<?, ?> map)) {
                throw new IllegalArgumentException("Each of [tools] must be an object");
            }
            // The cast is unchecked, since JSON object keys are strings. What parse requires of an
            // entry depends on typeRequired, and duplicate names are not checked here.
            tools.add(McpToolRegisterInput.parse((Map<String, Object>) map, typeRequired));
        }
        return tools;
    }
}
