/* Stand-in for the host: what one field is mapped as. */
package io.skylite.core.action.fieldcaps;

public record FieldCapabilities(String name, String type) {
}
