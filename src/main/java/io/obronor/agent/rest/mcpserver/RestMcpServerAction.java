package io.obronor.agent.rest.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpServerAction;
import io.obronor.agent.transport.mcpserver.requests.server.MLMcpServerRequest;
import io.skylite.common.action.ActionListener;
import io.skylite.core.StatusException;
import io.skylite.core.client.Client;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestResponse;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;

import java.util.List;

/**
 * POST /_plugins/_ml/mcp: the MCP server's endpoint. Each request carries one JSON-RPC message;
 * the answer is the server's JSON-RPC response, or 202 with no body when there is none.
 */
public class RestMcpServerAction extends BaseRestHandler {
    static final String MCP_PATH = "/_plugins/_ml/mcp";

    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMcpServerAction(final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("POST", MCP_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        checkEnabled(mlFeatureEnabledSetting);
        MLMcpServerRequest message = new MLMcpServerRequest(request.content());
        return channel -> client.execute(MLMcpServerAction.INSTANCE, message, ActionListener.wrap(response -> channel.sendResponse(
            response.getMcpResponse() == null ? new RestResponse(202, null) : new RestResponse(200, response.getMcpResponse())),
            e -> channel.sendResponse(RestResponse.error(e))));
    }

    /** The MCP endpoints answer only while the MCP server is enabled. */
    static void checkEnabled(final MLFeatureEnabledSetting setting) {
        if (!setting.isMcpServerEnabled()) {
            throw new StatusException("The MCP server is disabled. Enable it with plugins.ml_commons.mcp_server_enabled.", 403);
        }
    }
}
