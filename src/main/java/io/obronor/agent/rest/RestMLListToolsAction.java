/*
 * Serves the tool list. catalogue turns the factory map into metadata entries; this route sends
 * the whole list to the list action, and the get-tool handler sends it alongside a name. Each
 * request builds the list anew from the map.
 */
package io.obronor.agent.rest;

import io.skylite.core.client.Client;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.ToolMetadata;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.transport.tools.MLListToolsAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * GET /_plugins/_ml/tools; answers every tool of the merged registry, built-in and extension
 * tools alike, by the type name agents use.
 */
public class RestMLListToolsAction extends BaseRestHandler {
    /**
     * Also the base of the get-tool route, which appends the tool name.
     */
    static final String TOOLS_PATH = "/_plugins/_ml/tools";

    private final Map<String, Tool.Factory<?>> toolFactories;

    public RestMLListToolsAction(final Map<String, Tool.Factory<?>> toolFactories) {
        this.toolFactories = toolFactories;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("GET", TOOLS_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        MLListToolsAction.Request list = new MLListToolsAction.Request(catalogue(toolFactories));
        return channel -> client.execute(MLListToolsAction.INSTANCE, list, new RestToXContentListener<>(channel));
    }

    /** What each factory says of its tool, in name order. */
    static List<ToolMetadata> catalogue(final Map<String, Tool.Factory<?>> toolFactories) {
        List<ToolMetadata> tools = new ArrayList<>();
        // Copying into a TreeMap sorts the keys in natural String order, so the output order does
        // not depend on the source map. For example, "Zeta" comes before "alpha" because uppercase
        // sorts first. The map key, not anything the factory reports, becomes the tool's name. A
        // null key would make the TreeMap throw.
        new TreeMap<>(toolFactories).forEach((name, factory) -> tools.add(new ToolMetadata(name, factory.getDefaultType(),
            factory.getDefaultDescription(), factory.getDefaultVersion(), factory.getDefaultAttributes())));
        return tools;
    }
}
