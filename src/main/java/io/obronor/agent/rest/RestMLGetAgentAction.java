/*
 * Routes GET on one agent's path to the agent get action. It also holds the base path, the id
 * placeholder name and the enabled check that the delete, register and search handlers use.
 */
package io.obronor.agent.rest;

import io.skylite.core.StatusException;
import io.skylite.core.client.Client;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;
import io.skylite.ml.common.transport.agent.MLAgentGetAction;

import java.util.List;

/**
 * GET /_plugins/_ml/agents/{agent_id}; answers the stored agent.
 */
public class RestMLGetAgentAction extends BaseRestHandler {
    /**
     * The delete, register and search handlers build their routes on this, so changing it moves
     * all four endpoints.
     */
    static final String AGENTS_PATH = "/_plugins/_ml/agents";
    /**
     * Serves both as the placeholder in the route and as the key for request.param, so the two
     * must stay the same string.
     */
    static final String AGENT_ID = "agent_id";

    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLGetAgentAction(final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("GET", AGENTS_PATH + "/{" + AGENT_ID + "}"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        // Checked on each request, before anything is sent to the transport layer.
        checkEnabled(mlFeatureEnabledSetting);
        MLAgentGetAction.Request get = new MLAgentGetAction.Request(request.param(AGENT_ID));
        return channel -> client.execute(MLAgentGetAction.INSTANCE, get, new RestToXContentListener<>(channel));
    }

    /** The agent endpoints answer only while the agent framework is enabled. */
    static void checkEnabled(final MLFeatureEnabledSetting setting) {
        // The exception leaves prepareRequest, so the caller gets a 403 and no transport action
        // runs.
        if (!setting.isAgentFrameworkEnabled()) {
            throw new StatusException("The agent framework is disabled. Enable it with plugins.ml_commons.agent_framework_enabled.", 403);
        }
    }
}
