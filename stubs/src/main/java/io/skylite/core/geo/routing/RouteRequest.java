/* Stand-in for the host: a route between two node ids over an index's edge documents. */
package io.skylite.core.geo.routing;

import io.skylite.core.action.ActionRequest;

public class RouteRequest extends ActionRequest {
    private final String index;
    private String graphField;
    private String weightField;
    private long from;
    private long to;

    public RouteRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public void graphField(String graphField) {
        this.graphField = graphField;
    }

    public String graphField() {
        return graphField;
    }

    public void weightField(String weightField) {
        this.weightField = weightField;
    }

    public String weightField() {
        return weightField;
    }

    public void from(long from) {
        this.from = from;
    }

    public long from() {
        return from;
    }

    public void to(long to) {
        this.to = to;
    }

    public long to() {
        return to;
    }
}
