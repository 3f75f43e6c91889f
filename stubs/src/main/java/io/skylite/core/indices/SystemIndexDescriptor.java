/* Stand-in for the host: a system index a plug-in owns. */
package io.skylite.core.indices;

public record SystemIndexDescriptor(String indexPattern, String description) {
}
