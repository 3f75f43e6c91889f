/* Stand-in for the host: plan visits to stops over an index's network. */
package io.skylite.core.geo.planning;

import io.skylite.core.action.ActionType;

public class PlanAction extends ActionType<PlanResponse> {
    public static final PlanAction INSTANCE = new PlanAction();

    private PlanAction() {
        super("indices:data/read/plan");
    }
}
