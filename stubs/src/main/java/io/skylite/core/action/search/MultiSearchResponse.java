/* Stand-in for the host: one answer per search of a multi-search, in order. */
package io.skylite.core.action.search;

import io.skylite.core.action.ActionResponse;

public class MultiSearchResponse extends ActionResponse {
    private final Item[] items;

    public MultiSearchResponse(Item[] items) {
        this.items = items;
    }

    public Item[] getResponses() {
        return items;
    }

    /** One search's answer, or why it failed. */
    public record Item(SearchResponse response, Exception failure) {
        public SearchResponse getResponse() {
            return response;
        }

        public boolean isFailure() {
            return failure != null;
        }
    }
}
