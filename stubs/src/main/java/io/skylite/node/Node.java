/*
 * Stand-in for the host: the node's data, held in memory. Indices (a mapping and documents each),
 * search pipelines, models and connectors are read from one JSON data file:
 * {"indices": {"name": {"mappings": {"properties": {...}}, "documents": {"id": {...}}}},
 *  "pipelines": {...}, "models": {...}, "connectors": {...}}
 */
package io.skylite.node;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node {
    final Map<String, Index> indices = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> pipelines = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> models = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> connectors = new LinkedHashMap<>();

    /** One index: its mapping and its documents by id, in the order they were written. */
    record Index(Map<String, Object> mappings, Map<String, Map<String, Object>> documents) {}

    /** A document as a search sees it. */
    record Doc(String index, String id, Map<String, Object> source) {}

    public static Node load(Path file) throws IOException {
        return of(new ObjectMapper().readValue(file.toFile(), new TypeReference<Map<String, Object>>() {}));
    }

    /** A node holding the data given in the data file's shape. */
    @SuppressWarnings("unchecked")
    public static Node of(Map<String, Object> data) {
        Node node = new Node();
        Map<String, Map<String, Object>> indices = (Map<String, Map<String, Object>>) data.getOrDefault("indices", Map.of());
        indices.forEach((name, index) -> {
            Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
            ((Map<String, Map<String, Object>>) index.getOrDefault("documents", Map.of()))
                .forEach((id, source) -> documents.put(id, new LinkedHashMap<>(source)));
            node.indices.put(name, new Index((Map<String, Object>) index.getOrDefault("mappings", Map.of()), documents));
        });
        node.pipelines.putAll((Map<String, Map<String, Object>>) data.getOrDefault("pipelines", Map.of()));
        node.models.putAll((Map<String, Map<String, Object>>) data.getOrDefault("models", Map.of()));
        node.connectors.putAll((Map<String, Map<String, Object>>) data.getOrDefault("connectors", Map.of()));
        return node;
    }

    /** The index by name; a missing one is created empty when asked to. */
    synchronized Index index(String name, boolean create) {
        if (create) {
            return indices.computeIfAbsent(name, n -> new Index(Map.of(), new LinkedHashMap<>()));
        }
        return indices.get(name);
    }

    /** Index names matching a comma list of names and * patterns; a missing plain name is kept, to be reported. */
    synchronized List<String> resolve(String... expressions) {
        List<String> names = new ArrayList<>();
        for (String expression : expressions) {
            for (String part : expression.split(",")) {
                String name = part.trim();
                if (name.contains("*")) {
                    String pattern = name.replace(".", "\\.").replace("*", ".*");
                    indices.keySet().stream().filter(n -> n.matches(pattern)).forEach(names::add);
                } else {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** The mapped type of a dotted field path, or null. */
    @SuppressWarnings("unchecked")
    synchronized String type(String index, String field) {
        Index held = indices.get(index);
        Object node = held == null ? null : held.mappings();
        for (String step : field.split("\\.")) {
            node = node instanceof Map<?, ?> map && map.get("properties") instanceof Map<?, ?> properties
                ? properties.get(step) : null;
        }
        return node instanceof Map<?, ?> map ? (String) ((Map<String, Object>) map).get("type") : null;
    }

    /** Every mapped field path of an index with its type. */
    synchronized Map<String, String> fieldTypes(String index) {
        Map<String, String> types = new LinkedHashMap<>();
        Index held = indices.get(index);
        if (held != null) {
            walk(held.mappings(), "", types);
        }
        return types;
    }

    private static void walk(Map<?, ?> mapping, String prefix, Map<String, String> types) {
        if (mapping.get("properties") instanceof Map<?, ?> properties) {
            properties.forEach((name, field) -> {
                if (field instanceof Map<?, ?> definition) {
                    if (definition.get("type") instanceof String type) {
                        types.put(prefix + name, type);
                    }
                    walk(definition, prefix + name + ".", types);
                }
            });
        }
    }
}
