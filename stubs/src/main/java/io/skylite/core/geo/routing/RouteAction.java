/* Stand-in for the host: shortest path over an index's network. */
package io.skylite.core.geo.routing;

import io.skylite.core.action.ActionType;

public class RouteAction extends ActionType<RouteResponse> {
    public static final RouteAction INSTANCE = new RouteAction();

    private RouteAction() {
        super("indices:data/read/route");
    }
}
