/* Stand-in for the host: the plan, as a map with its totals, legs and unplanned stops. */
package io.skylite.core.geo.planning;

import io.skylite.core.action.ActionResponse;

import java.util.List;
import java.util.Map;

public class PlanResponse extends ActionResponse {
    private final Map<String, Object> plan;

    public PlanResponse(Map<String, Object> plan) {
        this.plan = plan;
    }

    public String status() {
        return (String) plan.get("status");
    }

    public Map<String, Object> plan() {
        return plan;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> totals() {
        return (Map<String, Object>) plan.get("totals");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> legs() {
        return (List<Map<String, Object>>) plan.get("legs");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> unplanned() {
        return (List<Map<String, Object>>) plan.get("unplanned");
    }
}
