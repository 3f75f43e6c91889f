/* Stand-in for the host: a search over one or more indices, optionally through a search pipeline. */
package io.skylite.core.search;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.search.builder.SearchSourceBuilder;

public class SearchRequest extends ActionRequest {
    private String[] indices;
    private IndicesOptions indicesOptions = IndicesOptions.strictExpand();
    private SearchSourceBuilder source = new SearchSourceBuilder();
    private String pipeline;

    public SearchRequest(String... indices) {
        this.indices = indices;
    }

    public SearchRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public String[] indices() {
        return indices;
    }

    public SearchRequest indicesOptions(IndicesOptions options) {
        this.indicesOptions = options;
        return this;
    }

    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }

    public SearchRequest source(SearchSourceBuilder source) {
        this.source = source;
        return this;
    }

    public SearchSourceBuilder source() {
        return source;
    }

    public SearchRequest pipeline(String pipeline) {
        this.pipeline = pipeline;
        return this;
    }

    public String pipeline() {
        return pipeline;
    }
}
