/* Stand-in for the host: the query factory the tools build their searches with. */
package io.skylite.core.index.query;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QueryBuilders {
    private QueryBuilders() {}

    public static QueryBuilder matchAllQuery() {
        return () -> Map.of("match_all", Map.of());
    }

    public static QueryBuilder queryStringQuery(String query) {
        return () -> Map.of("query_string", Map.of("query", query));
    }

    public static QueryBuilder termQuery(String field, Object value) {
        return () -> Map.of("term", Map.of(field, value));
    }

    /** The inner query travels as JSON text and is read when the search runs. */
    public static QueryBuilder wrapperQuery(String json) {
        return () -> Map.of("wrapper", Map.of("query", json));
    }

    public static BoolQueryBuilder boolQuery() {
        return new BoolQueryBuilder();
    }

    /** A bool query, clause by clause. */
    public static class BoolQueryBuilder implements QueryBuilder {
        private final Map<String, Object> bool = new LinkedHashMap<>();

        public BoolQueryBuilder must(QueryBuilder query) {
            return add("must", query);
        }

        public BoolQueryBuilder should(QueryBuilder query) {
            return add("should", query);
        }

        public BoolQueryBuilder filter(QueryBuilder query) {
            return add("filter", query);
        }

        public BoolQueryBuilder minimumShouldMatch(int minimum) {
            bool.put("minimum_should_match", minimum);
            return this;
        }

        @SuppressWarnings("unchecked")
        private BoolQueryBuilder add(String occur, QueryBuilder query) {
            ((java.util.List<Object>) bool.computeIfAbsent(occur, k -> new java.util.ArrayList<>())).add(query.toMap());
            return this;
        }

        @Override
        public Map<String, Object> toMap() {
            return Map.of("bool", bool);
        }
    }
}
