/* Stand-in for the host: the route found, or that none exists. */
package io.skylite.core.geo.routing;

import io.skylite.core.action.ActionResponse;

import java.util.List;

public class RouteResponse extends ActionResponse {
    private final List<Long> nodes;
    private final long cost;

    /** Null nodes: no route. */
    public RouteResponse(List<Long> nodes, long cost) {
        this.nodes = nodes;
        this.cost = cost;
    }

    public boolean found() {
        return nodes != null;
    }

    public List<Long> nodes() {
        return nodes;
    }

    public int hops() {
        return nodes == null ? 0 : nodes.size() - 1;
    }

    public long cost() {
        return cost;
    }
}
