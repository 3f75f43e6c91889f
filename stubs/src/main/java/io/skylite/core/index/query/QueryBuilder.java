/* Stand-in for the host: a query, kept as the JSON object it stands for. */
package io.skylite.core.index.query;

import java.util.Map;

public interface QueryBuilder {
    /** The query as a search body writes it, e.g. {"term": {"label": "x"}}. */
    Map<String, Object> toMap();
}
