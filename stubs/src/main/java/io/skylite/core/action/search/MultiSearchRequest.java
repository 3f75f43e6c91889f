/* Stand-in for the host: several searches sent together. */
package io.skylite.core.action.search;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.search.SearchRequest;

import java.util.ArrayList;
import java.util.List;

public class MultiSearchRequest extends ActionRequest {
    private final List<SearchRequest> requests = new ArrayList<>();

    public MultiSearchRequest add(SearchRequest request) {
        requests.add(request);
        return this;
    }

    public List<SearchRequest> requests() {
        return requests;
    }
}
