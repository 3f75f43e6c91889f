/*
 * Lists the tools registered for MCP. After the MCP enable check it sends an empty list request to
 * the MCP tools list action, and the response is written back as XContent.
 */
package io.obronor.agent.rest.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsListAction;
import io.obronor.agent.transport.mcpserver.requests.list.MLMcpToolsListRequest;
import io.skylite.core.client.Client;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;

import java.util.List;

/**
 * GET /_plugins/_ml/mcp/tools/_list: the tools registered to serve over MCP.
 */
public class RestMLMcpToolsListAction extends BaseRestHandler {
    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLMcpToolsListAction(final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        // Built on the register handler's tools path, which sits under the MCP base path, so all
        // MCP tool routes move together.
        return List.of(new Route("GET", RestMLMcpToolsRegisterAction.TOOLS_PATH + "/_list"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        // A disabled MCP server answers 403 before any request is made; the list request carries
        // nothing from the REST call.
        RestMcpServerAction.checkEnabled(mlFeatureEnabledSetting);
        return channel -> client.execute(MLMcpToolsListAction.INSTANCE, new MLMcpToolsListRequest(), new RestToXContentListener<>(channel));
    }
}
