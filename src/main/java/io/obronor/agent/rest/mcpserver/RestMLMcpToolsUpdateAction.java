/*
 * Updates MCP tools. After the enable check it parses the same tools body as registration and
 * sends it, wrapped in the register request type, to the update transport action.
 */
package io.obronor.agent.rest.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateAction;
import io.obronor.agent.transport.mcpserver.requests.register.MLMcpToolsRegisterRequest;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;

import java.util.List;

/**
 * POST /_plugins/_ml/mcp/tools/_update with {"tools": [{"name": .., "description": .., ...}]}.
 */
public class RestMLMcpToolsUpdateAction extends BaseRestHandler {
    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLMcpToolsUpdateAction(final ClusterService clusterService, final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("POST", RestMLMcpToolsRegisterAction.TOOLS_PATH + "/_update"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        RestMcpServerAction.checkEnabled(mlFeatureEnabledSetting);
        // false lets entries leave out type. Unlike register, no type is checked against the
        // factory map here, so a type that no factory makes still passes this handler.
        MLMcpToolsRegisterRequest update = new MLMcpToolsRegisterRequest(RestMLMcpToolsRegisterAction.tools(request, false));
        return channel -> client.execute(MLMcpToolsUpdateAction.INSTANCE, update, new RestToXContentListener<>(channel));
    }
}
