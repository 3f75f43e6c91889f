/* Stand-in for the host's ML library: list the tools the node knows. */
package io.skylite.ml.common.transport.tools;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.ml.common.ToolMetadata;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MLListToolsAction extends ActionType<MLListToolsAction.Response> {
    public static final String NAME = "cluster:admin/obronor/ml/tools/list";
    public static final MLListToolsAction INSTANCE = new MLListToolsAction();

    private MLListToolsAction() {
        super(NAME);
    }

    /** The catalogue the caller built from its tool factories. */
    public static class Request extends ActionRequest {
        private final List<ToolMetadata> tools;

        public Request(List<ToolMetadata> tools) {
            this.tools = tools;
        }

        public List<ToolMetadata> tools() {
            return tools;
        }
    }

    public static class Response extends ActionResponse implements ToXContentObject {
        private final List<ToolMetadata> tools;

        public Response(List<ToolMetadata> tools) {
            this.tools = tools;
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException {
            builder.startArray();
            for (ToolMetadata tool : tools) {
                tool.toXContent(builder, params);
            }
            return builder.endArray();
        }
    }
}
