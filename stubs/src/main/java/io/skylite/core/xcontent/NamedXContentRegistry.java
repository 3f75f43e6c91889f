/* Stand-in for the host: the registry of named parsers (the stand-in parses plain JSON and needs none). */
package io.skylite.core.xcontent;

public class NamedXContentRegistry {
    public static final NamedXContentRegistry EMPTY = new NamedXContentRegistry();
}
