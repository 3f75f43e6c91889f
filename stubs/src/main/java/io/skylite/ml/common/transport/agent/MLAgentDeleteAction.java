/* Stand-in for the host's ML library: delete a stored agent by id. */
package io.skylite.ml.common.transport.agent;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

public class MLAgentDeleteAction extends ActionType<MLAgentDeleteAction.Response> {
    public static final String NAME = "cluster:admin/obronor/ml/agents/delete";
    public static final MLAgentDeleteAction INSTANCE = new MLAgentDeleteAction();

    private MLAgentDeleteAction() {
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

    /** The id of the deleted agent. */
    public static class Response extends ActionResponse implements ToXContentObject {
        private final String agentId;

        public Response(String agentId) {
            this.agentId = agentId;
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException {
            return builder.startObject().field("_id", agentId).field("result", "deleted").endObject();
        }
    }
}
