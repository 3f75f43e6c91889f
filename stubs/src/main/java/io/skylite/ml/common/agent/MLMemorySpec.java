/* Stand-in for the host's ML library: the memory an agent keeps its conversation in. */
package io.skylite.ml.common.agent;

public record MLMemorySpec(String type) {
}
