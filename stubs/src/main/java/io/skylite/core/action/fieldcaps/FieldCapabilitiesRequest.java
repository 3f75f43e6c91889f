/* Stand-in for the host: ask how the fields of some indices are mapped. */
package io.skylite.core.action.fieldcaps;

import io.skylite.core.action.ActionRequest;

public class FieldCapabilitiesRequest extends ActionRequest {
    private String[] indices = new String[0];
    private String[] fields = new String[0];

    public FieldCapabilitiesRequest indices(String[] indices) {
        this.indices = indices;
        return this;
    }

    public String[] indices() {
        return indices;
    }

    public FieldCapabilitiesRequest fields(String[] fields) {
        this.fields = fields;
        return this;
    }

    public String[] fields() {
        return fields;
    }
}
