/* Stand-in for the host: something that writes itself as one JSON value. */
package io.skylite.core.xcontent;

import java.io.IOException;
import java.util.Map;

public interface ToXContentObject {
    XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException;
}
