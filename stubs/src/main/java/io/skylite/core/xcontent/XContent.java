/* Stand-in for the host: a content type's parser factory. */
package io.skylite.core.xcontent;

public class XContent {
    public XContentParser createParser(NamedXContentRegistry registry, LoggingDeprecationHandler handler, String text) {
        return new XContentParser(text);
    }
}
