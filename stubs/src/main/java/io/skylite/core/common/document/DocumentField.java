/* Stand-in for the host: the values a search returned for one field of a hit. */
package io.skylite.core.common.document;

import java.util.List;

public class DocumentField {
    private final List<Object> values;

    public DocumentField(List<Object> values) {
        this.values = values;
    }

    public List<Object> getValues() {
        return values;
    }
}
