/* Stand-in for the host: an action's name, under which its transport action is registered. */
package io.skylite.core.action;

public class ActionType<Response> {
    private final String name;

    public ActionType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
