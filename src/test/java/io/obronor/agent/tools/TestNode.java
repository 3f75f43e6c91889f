package io.obronor.agent.tools;

import io.skylite.node.Node;
import io.skylite.node.NodeClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Path;

/** A stand-in node holding the test data in src/test/resources/node-data.json. */
final class TestNode {
    private TestNode() {}

    static NodeClient client() {
        try {
            return new NodeClient(Node.load(Path.of(TestNode.class.getResource("/node-data.json").toURI())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
