/*
 * Each client() call runs Node.load on a path resolved against the working directory and wraps the
 * result in a new NodeClient, rethrowing any IOException as UncheckedIOException.
 */
package io.obronor.agent.tools;

import io.skylite.node.Node;
import io.skylite.node.NodeClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/** A stand-in node holding the example data, stubs/example-data.json. */
final class TestNode {
    private TestNode() {}

    static NodeClient client() {
        try {
            return new NodeClient(Node.load(Path.of("stubs/example-data.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
