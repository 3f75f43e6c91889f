/* Stand-in for the host's ML library: get a stored agent by id. */
package io.skylite.ml.common.transport.agent;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.ml.common.agent.MLAgent;

import java.io.IOException;
import java.util.Map;

public class MLAgentGetAction extends ActionType<MLAgentGetAction.Response> {
    public static final String NAME = "cluster:admin/obronor/ml/agents/get";
    public static final MLAgentGetAction INSTANCE = new MLAgentGetAction();

    private MLAgentGetAction() {
        super(NAME);
    }

    public static class Request extends ActionRequest {
        private final String agentId;

        public Request(String agentId) {
            this.agentId = agentId;
        }

        public String agentId() {
            return agentId;
        }
    }

    public static class Response extends ActionResponse implements ToXContentObject {
        private final MLAgent agent;

        public Response(MLAgent agent) {
            this.agent = agent;
        }

        public MLAgent agent() {
            return agent;
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException {
            return builder.map(agent.toMap());
        }
    }
}
