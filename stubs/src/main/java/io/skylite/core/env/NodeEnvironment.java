/* Stand-in for the host: the node's data paths (the stand-in node keeps everything in memory). */
package io.skylite.core.env;

public class NodeEnvironment {
}
