/* Stand-in for the host: evaluates the queries the plug-in sends over a node's documents. */
package io.skylite.node;

import io.skylite.node.Node.Doc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.locationtech.jts.geom.Geometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class Queries {
    private final Node node;
    private final Models models;

    Queries(Node node, Models models) {
        this.node = node;
        this.models = models;
    }

    /** The documents the query matches, with their scores, in the order given. */
    @SuppressWarnings("unchecked")
    Map<Doc, Double> match(Map<String, Object> query, List<Doc> docs) {
        if (query == null || query.isEmpty()) {
            return all(docs);
        }
        Map.Entry<String, Object> only = query.entrySet().iterator().next();
        Map<String, Object> body = only.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        return switch (only.getKey()) {
            case "match_all" -> all(docs);
            case "query_string" -> queryString(String.valueOf(body.get("query")), docs);
            case "term" -> scored(docs, doc -> term(doc, body));
            case "ids" -> scored(docs, doc -> ((List<Object>) body.get("values")).contains(doc.id()) ? 1.0 : 0);
            case "range" -> scored(docs, doc -> range(doc, body));
            case "bool" -> bool(body, docs);
            case "wrapper" -> match(json(String.valueOf(body.get("query"))), docs);
            case "geo_shape" -> geoShape(body, docs);
            case "graph_traversal" -> graph(body, docs);
            case "semantic", "knn" -> nearest(only.getKey(), body, docs);
            default -> throw new IllegalArgumentException("unknown query [" + only.getKey() + "]");
        };
    }

    private static Map<Doc, Double> all(List<Doc> docs) {
        return scored(docs, doc -> 1.0);
    }

    private static Map<Doc, Double> scored(List<Doc> docs, java.util.function.ToDoubleFunction<Doc> score) {
        Map<Doc, Double> out = new LinkedHashMap<>();
        for (Doc doc : docs) {
            double s = score.applyAsDouble(doc);
            if (s > 0) {
                out.put(doc, s);
            }
        }
        return out;
    }

    /** Words matched case-insensitively anywhere, or in one field as field:value; any word matches. */
    private static Map<Doc, Double> queryString(String query, List<Doc> docs) {
        List<String> terms = new ArrayList<>(List.of(query.trim().split("\\s+")));
        terms.removeAll(List.of("AND", "OR", ""));
        if (terms.equals(List.of("*"))) {
            return all(docs);
        }
        return scored(docs, doc -> {
            double score = 0;
            for (String term : terms) {
                int colon = term.indexOf(':');
                List<Object> values = colon > 0 ? Fields.values(doc.source(), term.substring(0, colon)) : Fields.allValues(doc.source());
                List<String> wanted = Fields.words(colon > 0 ? term.substring(colon + 1) : term);
                Set<String> words = new HashSet<>();
                values.forEach(v -> words.addAll(Fields.words(v)));
                if (!wanted.isEmpty() && words.containsAll(wanted)) {
                    score++;
                }
            }
            return score;
        });
    }

    @SuppressWarnings("unchecked")
    private static double term(Doc doc, Map<String, Object> body) {
        Map.Entry<String, Object> only = body.entrySet().iterator().next();
        Object wanted = only.getValue() instanceof Map<?, ?> m ? ((Map<String, Object>) m).get("value") : only.getValue();
        for (Object value : Fields.values(doc.source(), only.getKey())) {
            if (same(value, wanted)) {
                return 1.0;
            }
        }
        return 0;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue();
        }
        return Objects.equals(String.valueOf(a), String.valueOf(b));
    }

    @SuppressWarnings("unchecked")
    private static double range(Doc doc, Map<String, Object> body) {
        Map.Entry<String, Object> only = body.entrySet().iterator().next();
        Map<String, Object> bounds = (Map<String, Object>) only.getValue();
        for (Object value : Fields.values(doc.source(), only.getKey())) {
            if (within(value, bounds)) {
                return 1.0;
            }
        }
        return 0;
    }

    private static boolean within(Object value, Map<String, Object> bounds) {
        for (Map.Entry<String, Object> bound : bounds.entrySet()) {
            String op = bound.getKey();
            if (!List.of("gt", "gte", "lt", "lte").contains(op) || bound.getValue() == null) {
                continue;
            }
            Double limit;
            Double actual;
            if (bound.getValue() instanceof Number n && value instanceof Number v) {
                limit = n.doubleValue();
                actual = v.doubleValue();
            } else {
                Long l = Fields.bound(String.valueOf(bound.getValue()), op.equals("lte") || op.equals("gt"));
                Long a = Fields.epochMillis(value);
                if (l == null || a == null) {
                    return false;
                }
                limit = l.doubleValue();
                actual = a.doubleValue();
            }
            int c = Double.compare(actual, limit);
            boolean ok = switch (op) {
                case "gt" -> c > 0;
                case "gte" -> c >= 0;
                case "lt" -> c < 0;
                default -> c <= 0;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private Map<Doc, Double> bool(Map<String, Object> body, List<Doc> docs) {
        List<Map<String, Object>> must = clauses(body.get("must"));
        List<Map<String, Object>> filter = clauses(body.get("filter"));
        List<Map<String, Object>> should = clauses(body.get("should"));
        List<Map<String, Object>> mustNot = clauses(body.get("must_not"));
        int minimum = body.get("minimum_should_match") instanceof Number n ? n.intValue()
            : body.get("minimum_should_match") instanceof String s ? Integer.parseInt(s)
            : must.isEmpty() && filter.isEmpty() && !should.isEmpty() ? 1 : 0;

        Map<Doc, Double> result = all(docs);
        for (Map<String, Object> clause : must) {
            Map<Doc, Double> hits = match(clause, docs);
            result.keySet().retainAll(hits.keySet());
            result.replaceAll((doc, score) -> score + hits.get(doc));
        }
        for (Map<String, Object> clause : filter) {
            result.keySet().retainAll(match(clause, docs).keySet());
        }
        for (Map<String, Object> clause : mustNot) {
            result.keySet().removeAll(match(clause, docs).keySet());
        }
        if (!should.isEmpty()) {
            Map<Doc, Integer> matched = new LinkedHashMap<>();
            for (Map<String, Object> clause : should) {
                match(clause, docs).forEach((doc, score) -> {
                    matched.merge(doc, 1, Integer::sum);
                    result.computeIfPresent(doc, (d, s) -> s + score);
                });
            }
            result.keySet().removeIf(doc -> matched.getOrDefault(doc, 0) < minimum);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> clauses(Object value) {
        if (value == null) {
            return List.of();
        }
        return value instanceof List<?> list ? (List<Map<String, Object>>) list : List.of((Map<String, Object>) value);
    }

    /** Documents whose geometry intersects the shape, given as WKT or read from another document. */
    @SuppressWarnings("unchecked")
    private Map<Doc, Double> geoShape(Map<String, Object> body, List<Doc> docs) {
        Map.Entry<String, Object> only = body.entrySet().iterator().next();
        Map<String, Object> spec = (Map<String, Object>) only.getValue();
        Object relation = spec.getOrDefault("relation", "intersects");
        if (!"intersects".equals(relation)) {
            throw new IllegalArgumentException("relation [" + relation + "] is not supported");
        }
        List<Geometry> shapes = new ArrayList<>();
        if (spec.get("indexed_shape") instanceof Map<?, ?> indexed) {
            Node.Index index = node.index(String.valueOf(indexed.get("index")), false);
            Map<String, Object> source = index == null ? null : index.documents().get(String.valueOf(indexed.get("id")));
            if (source == null) {
                throw new IllegalArgumentException("indexed shape [" + indexed.get("id") + "] not found");
            }
            shapes.addAll(Fields.geometries(source, String.valueOf(indexed.get("path"))));
        } else {
            shapes.add(GeoValues.of(spec.get("shape")));
        }
        return scored(docs, doc -> Fields.geometries(doc.source(), only.getKey()).stream()
            .anyMatch(g -> shapes.stream().anyMatch(g::intersects)) ? 1.0 : 0);
    }

    /** Walks the relation upward from the concept through the vocabulary, then matches the node field. */
    private Map<Doc, Double> graph(Map<String, Object> body, List<Doc> docs) {
        String relation = String.valueOf(body.get("relation"));
        int maxHops = ((Number) body.get("max_hops")).intValue();
        Node.Index vocabulary = node.index(String.valueOf(body.get("graph_index")), false);
        Set<Long> reached = new HashSet<>(List.of(((Number) body.get("concept")).longValue()));
        Set<Long> frontier = new HashSet<>(reached);
        for (int hop = 0; hop < maxHops && !frontier.isEmpty() && vocabulary != null; hop++) {
            Set<Long> next = new HashSet<>();
            for (Map<String, Object> entry : vocabulary.documents().values()) {
                if (entry.get("id") instanceof Number id && frontier.contains(id.longValue())) {
                    for (Object parent : Fields.values(entry, relation)) {
                        // The reached set guards against cycles.
                        if (parent instanceof Number p && reached.add(p.longValue())) {
                            next.add(p.longValue());
                        }
                    }
                }
            }
            frontier = next;
        }
        String nodeField = String.valueOf(body.get("node_field"));
        return scored(docs, doc -> Fields.values(doc.source(), nodeField).stream()
            .anyMatch(v -> v instanceof Number n && reached.contains(n.longValue())) ? 1.0 : 0);
    }

    /**
     * The documents whose vector in the field is closest by cosine to the query's: the given
     * vector (knn), or the query text or image URI embedded by the named model (semantic). The top
     * k, or those scoring min_score or more, among those matching the filter.
     */
    @SuppressWarnings("unchecked")
    private Map<Doc, Double> nearest(String type, Map<String, Object> body, List<Doc> docs) {
        Map.Entry<String, Object> only = body.entrySet().iterator().next();
        Map<String, Object> spec = (Map<String, Object>) only.getValue();
        List<?> vector = "knn".equals(type) ? (List<?>) spec.get("vector")
            : models.embed(String.valueOf(spec.get("model_id")),
                String.valueOf(spec.containsKey("query_text") ? spec.get("query_text") : spec.get("query_uri")));
        Map<Doc, Double> candidates = spec.get("filter") instanceof Map<?, ?> filter
            ? match((Map<String, Object>) filter, docs) : all(docs);
        Map<Doc, Double> scored = new LinkedHashMap<>();
        for (Doc doc : candidates.keySet()) {
            if (doc.source().get(only.getKey()) instanceof List<?> values) {
                scored.put(doc, Models.score(vector, values));
            }
        }
        double minScore = spec.get("min_score") instanceof Number n ? n.doubleValue() : 0;
        int k = spec.get("k") instanceof Number n ? n.intValue() : spec.containsKey("min_score") ? Integer.MAX_VALUE : 10;
        Map<Doc, Double> out = new LinkedHashMap<>();
        scored.entrySet().stream().filter(e -> e.getValue() >= minScore && e.getValue() > 0)
            .sorted(Map.Entry.<Doc, Double>comparingByValue().reversed()).limit(k)
            .forEach(e -> out.put(e.getKey(), e.getValue()));
        return out;
    }

    static Map<String, Object> json(String text) {
        try {
            return new ObjectMapper().readValue(text, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read query [" + text + "]: " + e.getMessage());
        }
    }
}
