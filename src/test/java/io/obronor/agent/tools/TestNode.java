package io.obronor.agent.tools;

import io.skylite.node.Models;
import io.skylite.node.Node;
import io.skylite.node.NodeClient;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * A stand-in node holding the test data in src/test/resources/node-data.json. Documents of the
 * vector indices get their embedding field from their text (library) or image URI (imagery),
 * embedded as the data's "embedder" model does.
 */
final class TestNode {
    private TestNode() {}

    @SuppressWarnings("unchecked")
    static NodeClient client() {
        try {
            Map<String, Object> data = new ObjectMapper().readValue(TestNode.class.getResource("/node-data.json"),
                new TypeReference<Map<String, Object>>() {});
            Map<String, Map<String, Map<String, Object>>> indices = (Map<String, Map<String, Map<String, Object>>>) data.get("indices");
            Map.of("library", "text", "imagery", "uri").forEach((index, field) ->
                ((Map<String, Map<String, Object>>) (Object) indices.get(index).get("documents")).values()
                    .forEach(doc -> doc.put("embedding", Models.embed(String.valueOf(doc.get(field)), 16))));
            return new NodeClient(Node.of(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
