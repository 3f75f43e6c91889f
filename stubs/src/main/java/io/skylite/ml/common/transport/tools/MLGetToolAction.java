/* Stand-in for the host's ML library: get one tool of the catalogue by name. */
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

public class MLGetToolAction extends ActionType<MLGetToolAction.Response> {
    public static final String NAME = "cluster:admin/obronor/ml/tools/get";
    public static final MLGetToolAction INSTANCE = new MLGetToolAction();

    private MLGetToolAction() {
        super(NAME);
    }

    /** The tool asked for, and the catalogue the caller built from its tool factories. */
    public static class Request extends ActionRequest {
        private final String toolName;
        private final List<ToolMetadata> tools;

        public Request(String toolName, List<ToolMetadata> tools) {
            this.toolName = toolName;
            this.tools = tools;
        }

        public String toolName() {
            return toolName;
        }

        public List<ToolMetadata> tools() {
            return tools;
        }
    }

    public static class Response extends ActionResponse implements ToXContentObject {
        private final ToolMetadata tool;

        public Response(ToolMetadata tool) {
            this.tool = tool;
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException {
            return tool.toXContent(builder, params);
        }
    }
}
