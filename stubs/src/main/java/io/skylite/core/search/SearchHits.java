/* Stand-in for the host: the hits of a search and their total. */
package io.skylite.core.search;

import org.apache.lucene.search.TotalHits;

public class SearchHits {
    private final SearchHit[] hits;
    private final TotalHits totalHits;

    public SearchHits(SearchHit[] hits, TotalHits totalHits) {
        this.hits = hits;
        this.totalHits = totalHits;
    }

    public SearchHit[] getHits() {
        return hits;
    }

    public TotalHits getTotalHits() {
        return totalHits;
    }
}
