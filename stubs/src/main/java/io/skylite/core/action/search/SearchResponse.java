/* Stand-in for the host: what a search answers. */
package io.skylite.core.action.search;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.search.SearchHits;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.aggregations.Aggregations;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.search.TotalHits;

public class SearchResponse extends ActionResponse implements ToXContentObject {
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

    /** The response as the host writes it: the hits with their total, and the aggregations. */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Map<String, String> params) throws IOException {
        builder.startObject().field("timed_out", false).startObject("hits");
        TotalHits total = hits.getTotalHits();
        if (total != null) {
            builder.startObject("total").field("value", total.value())
                .field("relation", total.relation() == TotalHits.Relation.EQUAL_TO ? "eq" : "gte").endObject();
        }
        builder.startArray("hits");
        for (SearchHit hit : hits.getHits()) {
            builder.startObject().field("_index", hit.getIndex()).field("_id", hit.getId()).field("_score", hit.getScore())
                .field("_source", hit.getSourceAsMap()).endObject();
        }
        builder.endArray().endObject();
        if (aggregations != null) {
            aggregations.toXContentInternal(builder.startObject("aggregations"), params).endObject();
        }
        return builder.endObject();
    }
}
