/* Stand-in for the host: the graph traversal query, walking relation edges upward from a concept. */
package io.skylite.core.index.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphTraversalQueryBuilder implements QueryBuilder {
    private final Map<String, Object> body = new LinkedHashMap<>();

    public GraphTraversalQueryBuilder(String relation, long concept, int maxHops) {
        body.put("relation", relation);
        body.put("concept", concept);
        body.put("max_hops", maxHops);
    }

    public GraphTraversalQueryBuilder graphIndex(String index) {
        body.put("graph_index", index);
        return this;
    }

    public GraphTraversalQueryBuilder nodeField(String field) {
        body.put("node_field", field);
        return this;
    }

    @Override
    public Map<String, Object> toMap() {
        return Map.of("graph_traversal", body);
    }
}
