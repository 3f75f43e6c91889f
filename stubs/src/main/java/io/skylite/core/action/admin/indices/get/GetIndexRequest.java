/* Stand-in for the host: ask for indices' definitions. */
package io.skylite.core.action.admin.indices.get;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.support.IndicesOptions;

import java.time.Duration;

public class GetIndexRequest extends ActionRequest {
    private String[] indices = new String[0];
    private IndicesOptions indicesOptions = IndicesOptions.strictExpand();

    public GetIndexRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public String[] indices() {
        return indices;
    }

    public GetIndexRequest indicesOptions(IndicesOptions options) {
        this.indicesOptions = options;
        return this;
    }

    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }

    /** One node holds everything, so where the state is read from makes no difference. */
    public GetIndexRequest local(boolean local) {
        return this;
    }

    public GetIndexRequest clusterManagerNodeTimeout(Duration timeout) {
        return this;
    }
}
