/* Stand-in for the host: makes JSON builders. */
package io.skylite.common.xcontent;

import io.skylite.core.xcontent.XContentBuilder;

public final class XContentFactory {
    private XContentFactory() {}

    public static XContentBuilder jsonBuilder() {
        return new XContentBuilder();
    }
}
