/* Stand-in for the host: one index's mapping. */
package io.skylite.core.cluster.metadata;

import java.util.Map;

public record MappingMetadata(Map<String, Object> sourceAsMap) {
}
