/*
 * Turns a search on the agents path into a search request. The optional JSON body is parsed into a
 * search source, an empty source standing for a search over every agent. The request goes to the
 * agent search action, and its result is written back as XContent.
 */
package io.obronor.agent.rest;

import io.skylite.core.client.Client;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;
import io.skylite.ml.common.transport.agent.MLSearchAgentAction;

import java.util.List;

/**
 * GET or POST /_plugins/_ml/agents/_search with a search body (none searches them all).
 */
public class RestMLSearchAgentAction extends BaseRestHandler {
    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLSearchAgentAction(final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        String path = RestMLGetAgentAction.AGENTS_PATH + "/_search";
        // Both methods get the same handling, and the body is read the same way for either.
        return List.of(new Route("GET", path), new Route("POST", path));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) throws Exception {
        RestMLGetAgentAction.checkEnabled(mlFeatureEnabledSetting);
        SearchSourceBuilder source = new SearchSourceBuilder();
        // Without a body the builder keeps its defaults and no parser is made.
        if (request.hasContent()) {
            // The body is parsed as JSON whatever content type is declared, with an empty named
            // registry. Try-with-resources closes the parser even when parsing throws.
            try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, request.content())) {
                // A malformed body throws out of prepareRequest, so nothing reaches the transport
                // action.
                source.parseXContent(parser);
            }
        }
        // No index is named on the request; which index is searched is left to the search action.
        SearchRequest search = new SearchRequest().source(source);
        return channel -> client.execute(MLSearchAgentAction.INSTANCE, search, new RestToXContentListener<>(channel));
    }
}
