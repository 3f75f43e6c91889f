/* Stand-in for the host: a search body, kept as the JSON object it stands for. */
package io.skylite.core.search.builder;

import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchSourceBuilder {
    /** The keys a search body may hold; anything else is not a search body. */
    private static final Set<String> KEYS = Set.of("query", "size", "from", "aggs", "aggregations", "_source", "fields",
        "track_total_hits", "sort", "min_score", "post_filter", "timeout", "explain", "stored_fields", "highlight");

    private final Map<String, Object> body = new LinkedHashMap<>();

    public SearchSourceBuilder query(QueryBuilder query) {
        body.put("query", query.toMap());
        return this;
    }

    public SearchSourceBuilder size(int size) {
        body.put("size", size);
        return this;
    }

    public SearchSourceBuilder trackTotalHits(boolean track) {
        body.put("track_total_hits", track);
        return this;
    }

    public SearchSourceBuilder fetchSource(boolean fetch) {
        body.put("_source", fetch);
        return this;
    }

    public SearchSourceBuilder fetchSource(String[] includes, String[] excludes) {
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("includes", includes == null ? List.of() : List.of(includes));
        source.put("excludes", excludes == null ? List.of() : List.of(excludes));
        body.put("_source", source);
        return this;
    }

    /** Reads a search body, refusing one with a key no search body has or a query that is no object. */
    public void parseXContent(XContentParser parser) throws IOException {
        Map<String, Object> parsed = parser.map();
        for (Map.Entry<String, Object> entry : parsed.entrySet()) {
            if (!KEYS.contains(entry.getKey())) {
                throw new IllegalArgumentException("Unknown key [" + entry.getKey() + "] in a search body");
            }
        }
        if (parsed.containsKey("query") && !(parsed.get("query") instanceof Map<?, ?> query && query.size() == 1)) {
            throw new IllegalArgumentException("[query] must be an object naming one query");
        }
        body.putAll(parsed);
    }

    /** The body as JSON values, which the node evaluates. */
    public Map<String, Object> body() {
        return body;
    }
}
