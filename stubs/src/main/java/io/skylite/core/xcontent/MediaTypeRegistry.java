/* Stand-in for the host: the content types; only JSON is used. */
package io.skylite.core.xcontent;

public enum MediaTypeRegistry {
    JSON;

    public XContent xContent() {
        return new XContent();
    }

    public XContentBuilder contentBuilder() {
        return new XContentBuilder();
    }
}
