/* Stand-in for the host: a plan asked over a network index, its arguments as JSON values. */
package io.skylite.core.geo.planning;

import io.skylite.core.action.ActionRequest;

import java.util.Map;

public class PlanRequest extends ActionRequest {
    private final String index;
    private final Map<String, Object> body;

    public PlanRequest(String index, Map<String, Object> body) {
        this.index = index;
        this.body = body;
    }

    public String index() {
        return index;
    }

    public Map<String, Object> body() {
        return body;
    }
}
