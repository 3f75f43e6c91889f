/*
 * Maps GET on a tool name to the get-tool action. It sends along the whole catalogue built from
 * the factory map, and the transport side picks the entry by name.
 */
package io.obronor.agent.rest;

import io.skylite.core.client.Client;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.transport.tools.MLGetToolAction;

import java.util.List;
import java.util.Map;

/**
 * GET /_plugins/_ml/tools/{tool_name}; answers one tool of the merged registry.
 */
public class RestMLGetToolAction extends BaseRestHandler {
    private final Map<String, Tool.Factory<?>> toolFactories;

    public RestMLGetToolAction(final Map<String, Tool.Factory<?>> toolFactories) {
        this.toolFactories = toolFactories;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("GET", RestMLListToolsAction.TOOLS_PATH + "/{tool_name}"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        // The catalogue is built anew on each request from the map held here; a name that is not
        // in it gets a 404 from the transport action.
        MLGetToolAction.Request get = new MLGetToolAction.Request(request.param("tool_name"),
            RestMLListToolsAction.catalogue(toolFactories));
        return channel -> client.execute(MLGetToolAction.INSTANCE, get, new RestToXContentListener<>(channel));
    }
}
