/* Stand-in for the host's ML library: register an agent; answers its new id. */
package io.skylite.ml.common.transport.agent;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.ml.common.agent.MLAgent;

import java.io.IOException;
import java.util.Map;

public class MLRegisterAgentAction extends ActionType<MLRegisterAgentAction.Response> {
    public static final String NAME = "cluster:admin/obronor/ml/agents/register";
    public static final MLRegisterAgentAction INSTANCE = new MLRegisterAgentAction();

    private MLRegisterAgentAction() {
        super(NAME);
    }

    public static class Request extends ActionRequest {
        private final MLAgent agent;

        public Request(MLAgent agent) {
            this.agent = agent;
        }

        public MLAgent agent() {
            return agent;
        }
    }

    public static class Response extends ActionResponse implements ToXContentObject {
        private final String agentId;

        public Response(String agentId) {
            this.agentId = agentId;
        }

        public String agentId() {
            return agentId;
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException {
            return builder.startObject().field("agent_id", agentId).endObject();
        }
    }
}
