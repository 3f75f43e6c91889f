/* Stand-in for the host's ML library: search the stored agents with a search body. */
package io.skylite.ml.common.transport.agent;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.search.SearchResponse;

public class MLSearchAgentAction extends ActionType<SearchResponse> {
    public static final String NAME = "cluster:admin/obronor/ml/agents/search";
    public static final MLSearchAgentAction INSTANCE = new MLSearchAgentAction();

    private MLSearchAgentAction() {
        super(NAME);
    }
}
