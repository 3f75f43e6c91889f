/*
 * Registers an agent. After the framework check it requires a body, parses that JSON object into
 * an agent and hands the agent to the register action; the response is written back as XContent.
 */
package io.obronor.agent.rest;

import io.skylite.core.client.Client;
import io.skylite.core.common.Strings;
import io.skylite.core.rest.BaseRestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.action.RestToXContentListener;
import io.skylite.ml.common.agent.MLAgent;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;
import io.skylite.ml.common.transport.agent.MLRegisterAgentAction;

import java.util.List;
import java.util.Map;

/**
 * POST /_plugins/_ml/agents/_register with an agent definition; answers the new agent's id.
 */
public class RestMLRegisterAgentAction extends BaseRestHandler {
    private final MLFeatureEnabledSetting mlFeatureEnabledSetting;

    public RestMLRegisterAgentAction(final MLFeatureEnabledSetting mlFeatureEnabledSetting) {
        this.mlFeatureEnabledSetting = mlFeatureEnabledSetting;
    }

    @Override
    public List<Route> routes() {
        // The literal _register segment shares the base path with GET /{agent_id}, but this route
        // is POST, so it is never taken as an id lookup.
        return List.of(new Route("POST", RestMLGetAgentAction.AGENTS_PATH + "/_register"));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected RestChannelConsumer prepareRequest(final RestRequest request, final Client client) {
        RestMLGetAgentAction.checkEnabled(mlFeatureEnabledSetting);
        // An absent or empty body fails here, after the enabled check, so a disabled framework
        // still answers 403 first.
        if (!request.hasContent()) {
            throw new IllegalArgumentException("Request body is required: the agent to register");
        }
        // A definition without the fields an agent needs is refused here, before anything is stored.
        MLAgent agent = MLAgent.parse(Strings.fromJson(request.content(), Map.class));
        // The consumer captures the parsed agent and sends it once the channel is ready; the
        // action's response goes out as XContent.
        return channel -> client.execute(MLRegisterAgentAction.INSTANCE, new MLRegisterAgentAction.Request(agent),
            new RestToXContentListener<>(channel));
    }
}
