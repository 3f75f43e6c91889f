/* Stand-in for the host's ML library: what the tool catalogue says of one tool. */
package io.skylite.ml.common;

import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

public record ToolMetadata(String name, String type, String description, String version, Map<String, Object> attributes)
    implements ToXContentObject {

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException {
        return builder.startObject().field("name", name).field("type", type).field("description", description)
            .field("version", version).field("attributes", attributes).endObject();
    }
}
