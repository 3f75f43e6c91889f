/* Stand-in for the host: what a search answers. */
package io.skylite.core.action.search;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.search.SearchHits;
import io.skylite.core.search.aggregations.Aggregations;

public class SearchResponse extends ActionResponse {
    private final SearchHits hits;
    private final Aggregations aggregations;

    public SearchResponse(SearchHits hits, Aggregations aggregations) {
        this.hits = hits;
        this.aggregations = aggregations;
    }

    public SearchHits getHits() {
        return hits;
    }

    public Aggregations getAggregations() {
        return aggregations;
    }
}
