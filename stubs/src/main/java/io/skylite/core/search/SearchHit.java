/* Stand-in for the host: one document a search found. */
package io.skylite.core.search;

import io.skylite.core.common.document.DocumentField;

import java.util.Map;

public class SearchHit {
    private final String index;
    private final String id;
    private final float score;
    private final Map<String, Object> source;
    private final Map<String, DocumentField> fields;

    public SearchHit(String index, String id, float score, Map<String, Object> source, Map<String, DocumentField> fields) {
        this.index = index;
        this.id = id;
        this.score = score;
        this.source = source;
        this.fields = fields;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public float getScore() {
        return score;
    }

    public Map<String, Object> getSourceAsMap() {
        return source;
    }

    public DocumentField field(String name) {
        return fields.get(name);
    }
}
