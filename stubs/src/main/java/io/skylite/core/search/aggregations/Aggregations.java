/* Stand-in for the host: a search's aggregation results, kept as the JSON they render to. */
package io.skylite.core.search.aggregations;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

public class Aggregations {
    private final Map<String, Object> results;

    public Aggregations(Map<String, Object> results) {
        this.results = results;
    }

    public Object get(String name) {
        return results.get(name);
    }

    /** Writes each result as a field of the object the builder has open. */
    public XContentBuilder toXContentInternal(XContentBuilder builder, Map<String, String> params) throws IOException {
        for (Map.Entry<String, Object> result : results.entrySet()) {
            builder.field(result.getKey(), result.getValue());
        }
        return builder;
    }
}
