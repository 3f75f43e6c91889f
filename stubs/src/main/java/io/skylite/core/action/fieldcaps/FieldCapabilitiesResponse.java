/* Stand-in for the host: field name to mapped type to capabilities. */
package io.skylite.core.action.fieldcaps;

import io.skylite.core.action.ActionResponse;

import java.util.Map;

public class FieldCapabilitiesResponse extends ActionResponse {
    private final Map<String, Map<String, FieldCapabilities>> fields;

    public FieldCapabilitiesResponse(Map<String, Map<String, FieldCapabilities>> fields) {
        this.fields = fields;
    }

    public Map<String, Map<String, FieldCapabilities>> get() {
        return fields;
    }
}
