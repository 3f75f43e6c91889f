/* Stand-in for the host: computes aggregations over the documents a search matched, rendered as the host renders them. */
package io.skylite.node;

import io.skylite.node.Node.Doc;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.operation.union.UnaryUnionOp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Aggs {
    private static final int DEFAULT_PRECISION = 8;

    private final Node node;
    private final Queries queries;

    Aggs(Node node, Queries queries) {
        this.node = node;
        this.queries = queries;
    }

    /** Each named aggregation of the definitions, computed over the documents. */
    @SuppressWarnings("unchecked")
    Map<String, Object> compute(Map<String, Object> definitions, List<Doc> docs) {
        Map<String, Object> results = new LinkedHashMap<>();
        definitions.forEach((name, definition) -> {
            Map<String, Object> spec = new LinkedHashMap<>((Map<String, Object>) definition);
            Object subs = spec.remove("aggs");
            subs = subs == null ? spec.remove("aggregations") : subs;
            Map.Entry<String, Object> only = spec.entrySet().iterator().next();
            results.put(name, one(only.getKey(), (Map<String, Object>) only.getValue(), (Map<String, Object>) subs, docs));
        });
        return results;
    }

    private Map<String, Object> one(String type, Map<String, Object> spec, Map<String, Object> subs, List<Doc> docs) {
        String field = (String) spec.get("field");
        return switch (type) {
            case "min", "max", "sum" -> single(type, field, docs);
            case "stats" -> stats(numbers(field, docs));
            case "percentiles" -> percentiles(spec, numbers(field, docs));
            case "terms" -> terms(spec, subs, docs);
            case "filters" -> filters(spec, subs, docs);
            case "geo_bounds" -> bounds(field, docs);
            case "contour" -> contour(spec, docs);
            case "convex_hull" -> hull(field, docs);
            case "geo_line" -> line(spec, docs);
            default -> throw new IllegalArgumentException("unknown aggregation [" + type + "]");
        };
    }

    private boolean isDate(String field, List<Doc> docs) {
        return !docs.isEmpty() && "date".equals(node.type(docs.get(0).index(), field));
    }

    /** Numeric values of a field; dates as epoch milliseconds. */
    private List<Double> numbers(String field, List<Doc> docs) {
        List<Double> out = new ArrayList<>();
        for (Doc doc : docs) {
            for (Object value : Fields.values(doc.source(), field)) {
                Long millis = Fields.epochMillis(value);
                if (value instanceof Number n) {
                    out.add(n.doubleValue());
                } else if (millis != null) {
                    out.add(millis.doubleValue());
                }
            }
        }
        return out;
    }

    private Map<String, Object> single(String type, String field, List<Doc> docs) {
        List<Double> values = numbers(field, docs);
        Map<String, Object> out = new LinkedHashMap<>();
        Double value = switch (type) {
            case "min" -> values.stream().min(Double::compare).orElse(null);
            case "max" -> values.stream().max(Double::compare).orElse(null);
            default -> values.stream().mapToDouble(Double::doubleValue).sum();
        };
        out.put("value", value);
        if (value != null && isDate(field, docs)) {
            out.put("value_as_string", Fields.isoDate(value.longValue()));
        }
        return out;
    }

    private static Map<String, Object> stats(List<Double> values) {
        Map<String, Object> out = new LinkedHashMap<>();
        double sum = values.stream().mapToDouble(Double::doubleValue).sum();
        out.put("count", values.size());
        out.put("min", values.stream().min(Double::compare).orElse(null));
        out.put("max", values.stream().max(Double::compare).orElse(null));
        out.put("avg", values.isEmpty() ? null : sum / values.size());
        out.put("sum", sum);
        return out;
    }

    /** Linear interpolation between the closest ranks. */
    private static Map<String, Object> percentiles(Map<String, Object> spec, List<Double> values) {
        List<Double> sorted = values.stream().sorted().toList();
        Map<String, Object> out = new LinkedHashMap<>();
        List<?> percents = spec.get("percents") instanceof List<?> l ? l : List.of(1, 5, 25, 50, 75, 95, 99);
        for (Object each : percents) {
            double p = ((Number) each).doubleValue();
            Double value = null;
            if (!sorted.isEmpty()) {
                double rank = p / 100 * (sorted.size() - 1);
                int low = (int) Math.floor(rank);
                int high = (int) Math.ceil(rank);
                value = sorted.get(low) + (sorted.get(high) - sorted.get(low)) * (rank - low);
            }
            out.put(String.valueOf(p), value);
        }
        return Map.of("values", out);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> terms(Map<String, Object> spec, Map<String, Object> subs, List<Doc> docs) {
        String field = (String) spec.get("field");
        boolean date = isDate(field, docs);
        Map<Object, List<Doc>> groups = new LinkedHashMap<>();
        for (Doc doc : docs) {
            for (Object value : Fields.values(doc.source(), field)) {
                Object key = date ? Fields.epochMillis(value) : value;
                if (key != null) {
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(doc);
                }
            }
        }
        Map<String, Object> order = spec.get("order") instanceof Map<?, ?> o ? (Map<String, Object>) o : Map.of("_count", "desc");
        Map.Entry<String, Object> by = order.entrySet().iterator().next();
        Comparator<Map.Entry<Object, List<Doc>>> byKey = (a, b) -> a.getKey() instanceof Number x && b.getKey() instanceof Number y
            ? Double.compare(x.doubleValue(), y.doubleValue()) : String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
        Comparator<Map.Entry<Object, List<Doc>>> comparator = "_key".equals(by.getKey()) ? byKey
            : Comparator.<Map.Entry<Object, List<Doc>>>comparingInt(e -> e.getValue().size()).thenComparing(byKey.reversed());
        if ("desc".equals(by.getValue())) {
            comparator = comparator.reversed();
        }
        List<Map.Entry<Object, List<Doc>>> sorted = groups.entrySet().stream().sorted(comparator).toList();
        int size = spec.get("size") instanceof Number n ? n.intValue() : 10;

        List<Map<String, Object>> buckets = new ArrayList<>();
        long other = 0;
        for (int i = 0; i < sorted.size(); i++) {
            Map.Entry<Object, List<Doc>> group = sorted.get(i);
            if (i >= size) {
                other += group.getValue().size();
                continue;
            }
            Map<String, Object> bucket = new LinkedHashMap<>();
            bucket.put("key", group.getKey());
            if (date) {
                bucket.put("key_as_string", Fields.isoDate((Long) group.getKey()));
            }
            bucket.put("doc_count", group.getValue().size());
            if (subs != null) {
                bucket.putAll(compute(subs, group.getValue()));
            }
            buckets.add(bucket);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("doc_count_error_upper_bound", 0);
        out.put("sum_other_doc_count", other);
        out.put("buckets", buckets);
        return out;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> filters(Map<String, Object> spec, Map<String, Object> subs, List<Doc> docs) {
        Map<String, Object> buckets = new LinkedHashMap<>();
        ((Map<String, Object>) spec.get("filters")).forEach((name, filter) -> {
            List<Doc> matched = new ArrayList<>(queries.match((Map<String, Object>) filter, docs).keySet());
            Map<String, Object> bucket = new LinkedHashMap<>();
            bucket.put("doc_count", matched.size());
            if (subs != null) {
                bucket.putAll(compute(subs, matched));
            }
            buckets.put(name, bucket);
        });
        return Map.of("buckets", buckets);
    }

    private static List<Geometry> geometries(String field, List<Doc> docs) {
        List<Geometry> out = new ArrayList<>();
        docs.forEach(doc -> out.addAll(Fields.geometries(doc.source(), field)));
        return out;
    }

    private static Map<String, Object> bounds(String field, List<Doc> docs) {
        Envelope box = new Envelope();
        geometries(field, docs).forEach(g -> box.expandToInclude(g.getEnvelopeInternal()));
        if (box.isNull()) {
            return Map.of();
        }
        return Map.of("bounds", Map.of(
            "top_left", Map.of("lat", box.getMaxY(), "lon", box.getMinX()),
            "bottom_right", Map.of("lat", box.getMinY(), "lon", box.getMaxX())));
    }

    /** The outline of every geometry as a Feature; exact, since every vertex is used. */
    private static Map<String, Object> hull(String field, List<Doc> docs) {
        List<Coordinate> coordinates = new ArrayList<>();
        List<Geometry> geometries = geometries(field, docs);
        geometries.forEach(g -> coordinates.addAll(List.of(g.getCoordinates())));
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("count", geometries.size());
        Map<String, Object> feature = new LinkedHashMap<>();
        feature.put("type", "Feature");
        if (!coordinates.isEmpty()) {
            Geometry hull = new ConvexHull(coordinates.toArray(new Coordinate[0]), GeoValues.FACTORY).getConvexHull();
            feature.put("geometry", GeoValues.toGeoJson(hull));
            properties.put("vertices", hull.getDimension() == 2 ? hull.getNumPoints() - 1 : hull.getNumPoints());
        }
        properties.put("exact", true);
        feature.put("properties", properties);
        return feature;
    }

    /**
     * Bands over a grid of precision x precision cells: each band holds the cells whose density (or
     * average of value_field) reaches its threshold, a percent of the peak or a level.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> contour(Map<String, Object> spec, List<Doc> docs) {
        String field = (String) spec.get("field");
        String valueField = (String) spec.get("value_field");
        int precision = spec.get("precision") instanceof Number n ? Math.max(1, n.intValue()) : DEFAULT_PRECISION;

        List<Coordinate> points = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        long dropped = 0;
        for (Doc doc : docs) {
            List<Geometry> geometries = Fields.geometries(doc.source(), field);
            List<Object> measured = valueField == null ? List.of(1) : Fields.values(doc.source(), valueField);
            if (geometries.isEmpty() || measured.isEmpty() || !(measured.get(0) instanceof Number)) {
                dropped++;
                continue;
            }
            points.add(geometries.get(0).getCentroid().getCoordinate());
            values.add(((Number) measured.get(0)).doubleValue());
        }
        Envelope box = new Envelope();
        points.forEach(box::expandToInclude);
        double width = Math.max(box.getWidth(), 1e-9) / precision;
        double height = Math.max(box.getHeight(), 1e-9) / precision;

        Map<Long, double[]> cells = new LinkedHashMap<>();
        for (int i = 0; i < points.size(); i++) {
            long x = Math.min(precision - 1, (long) ((points.get(i).x - box.getMinX()) / width));
            long y = Math.min(precision - 1, (long) ((points.get(i).y - box.getMinY()) / height));
            double[] cell = cells.computeIfAbsent(x * precision + y, k -> new double[2]);
            cell[0]++;
            cell[1] += values.get(i);
        }
        Map<Long, Double> measure = new LinkedHashMap<>();
        cells.forEach((key, cell) -> {
            double lat = box.getMinY() + (key % precision + 0.5) * height;
            double squareKm = width * 111.32 * Math.cos(Math.toRadians(lat)) * height * 110.57;
            measure.put(key, valueField != null ? cell[1] / cell[0] : cell[0] / Math.max(squareKm, 1e-9));
        });
        double peak = measure.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);

        List<Map<String, Object>> features = new ArrayList<>();
        boolean byLevel = spec.get("levels") instanceof List<?>;
        List<Number> thresholds = (List<Number>) (byLevel ? spec.get("levels") : spec.getOrDefault("percent", List.of(50, 75, 90)));
        thresholds.stream().sorted(Comparator.comparingDouble(Number::doubleValue).reversed()).forEach(t -> {
            double threshold = byLevel ? t.doubleValue() : t.doubleValue() / 100 * peak;
            List<Geometry> boxes = new ArrayList<>();
            long count = 0;
            for (Map.Entry<Long, Double> cell : measure.entrySet()) {
                if (cell.getValue() >= threshold) {
                    double x = box.getMinX() + (cell.getKey() / precision) * width;
                    double y = box.getMinY() + (cell.getKey() % precision) * height;
                    boxes.add(GeoValues.FACTORY.toGeometry(new Envelope(x, x + width, y, y + height)));
                    count += (long) cells.get(cell.getKey())[0];
                }
            }
            if (!boxes.isEmpty()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                properties.put(byLevel ? "value" : "percent", t);
                properties.put("count", count);
                features.add(Map.of("type", "Feature", "geometry", GeoValues.toGeoJson(UnaryUnionOp.union(boxes)),
                    "properties", properties));
            }
        });
        return Map.of("type", "FeatureCollection", "features", features,
            "properties", Map.of("resolution", precision, "dropped", dropped));
    }

    /**
     * The points in sort order as a LineString Feature. Past size, the ends are kept and interior
     * points dropped evenly, or with overflow=truncate the first size are kept.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> line(Map<String, Object> spec, List<Doc> docs) {
        String field = String.valueOf(((Map<String, Object>) spec.get("point")).get("field"));
        String sort = spec.get("sort") instanceof Map<?, ?> s ? String.valueOf(s.get("field")) : null;
        int size = spec.get("size") instanceof Number n ? n.intValue() : 10000;

        List<Object[]> fixes = new ArrayList<>();
        for (Doc doc : docs) {
            List<Geometry> geometries = Fields.geometries(doc.source(), field);
            List<Object> keys = sort == null ? List.of() : Fields.values(doc.source(), sort);
            if (!geometries.isEmpty()) {
                Long key = keys.isEmpty() ? Long.valueOf(fixes.size()) : Fields.epochMillis(keys.get(0));
                fixes.add(new Object[] {key == null ? 0L : key, geometries.get(0).getCoordinate()});
            }
        }
        fixes.sort(Comparator.comparingLong(f -> (Long) f[0]));
        List<Object[]> kept = fixes;
        if (fixes.size() > size) {
            if ("truncate".equals(spec.get("overflow"))) {
                kept = fixes.subList(0, size);
            } else {
                kept = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    kept.add(fixes.get(size == 1 ? 0 : (int) Math.round(i * (fixes.size() - 1) / (double) (size - 1))));
                }
            }
        }
        Coordinate[] coordinates = kept.stream().map(f -> (Coordinate) f[1]).toArray(Coordinate[]::new);
        return Map.of("type", "Feature",
            "geometry", Map.of("type", "LineString", "coordinates", GeoValues.coordinates(coordinates)),
            "properties", Map.of("count", fixes.size(), "complete", fixes.size() <= size));
    }
}
