/* Stand-in for the host: the wire input a request is read from (the stand-in node passes objects, not bytes). */
package io.skylite.core.common.io.stream;

public abstract class StreamInput {
}
