/*
 * Removes MCP tools by name. The body must be a bare JSON array; its entries become strings and go
 * as one remove request to the MCP tools remove action, whose result is written back as XContent.
 */
package io.obronor.agent.rest.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveAction;
import io.obronor.agent.transport.mcpserver.requests.remove.MLMcpToolsRemoveRequest;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.Strings;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * POST /_plugins/_ml/mcp/tools/_remove with the names of the tools, as a JSON array.
 */
public class RestMLMcpToolsRemoveAction extends BaseRestHandler {
    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLMcpToolsRemoveAction(final ClusterService clusterService, final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("POST", RestMLMcpToolsRegisterAction.TOOLS_PATH + "/_remove"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        RestMcpServerAction.checkEnabled(mlFeatureEnabledSetting);
        // A missing body counts as an empty array, so it fails with the same message as []. Unlike
        // register, the body is an array, not an object with a tools key.
        List<?> given = request.hasContent() ? Strings.fromJson(request.content(), List.class) : List.of();
        if (given.isEmpty()) {
            throw new IllegalArgumentException("The body must be a non-empty JSON array of tool names");
        }
        List<String> names = new ArrayList<>();
        // String.valueOf turns any entry into text: 3 becomes "3" and null becomes "null", so
        // non-string entries pass as names instead of failing. Order and duplicates are kept.
        given.forEach(name -> names.add(String.valueOf(name)));
        MLMcpToolsRemoveRequest remove = new MLMcpToolsRemoveRequest(names);
        return channel -> client.execute(MLMcpToolsRemoveAction.INSTANCE, remove, new RestToXContentListener<>(channel));
    }
}
