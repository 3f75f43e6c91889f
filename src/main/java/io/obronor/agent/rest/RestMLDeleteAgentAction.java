/*
 * Maps DELETE on one agent's path to the agent delete action. The path, the id parameter name and
 * the enabled check come from the get-agent handler, so the routes stay in step with it.
 */
package io.obronor.agent.rest;

import io.skylite.core.client.Client;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;
import io.skylite.ml.common.transport.agent.MLAgentDeleteAction;

import java.util.List;

/**
 * DELETE /_plugins/_ml/agents/{agent_id}.
 */
public class RestMLDeleteAgentAction extends BaseRestHandler {
    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLDeleteAgentAction(final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route("DELETE", RestMLGetAgentAction.AGENTS_PATH + "/{" + RestMLGetAgentAction.AGENT_ID + "}"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        // Throws a 403 before any request is built, so with the framework disabled nothing is
        // deleted.
        RestMLGetAgentAction.checkEnabled(mlFeatureEnabledSetting);
        // The id is taken straight from the path placeholder; no other check is made on it here.
        MLAgentDeleteAction.Request delete = new MLAgentDeleteAction.Request(request.param(RestMLGetAgentAction.AGENT_ID));
        return channel -> client.execute(MLAgentDeleteAction.INSTANCE, delete, new RestToXContentListener<>(channel));
    }
}
