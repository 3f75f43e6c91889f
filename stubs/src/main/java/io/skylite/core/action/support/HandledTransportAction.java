/* Stand-in for the host: a transport action registered under its action's name. */
package io.skylite.core.action.support;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

public abstract class HandledTransportAction<Request extends ActionRequest, Response extends ActionResponse> {
    private final String actionName;

    protected HandledTransportAction(String actionName, TransportService transportService, ActionFilters actionFilters,
                                     Writeable.Reader<Request> reader) {
        this(actionName, transportService, actionFilters);
    }

    /** The stand-in node hands requests over as objects, so no reader is needed. */
    protected HandledTransportAction(String actionName, TransportService transportService, ActionFilters actionFilters) {
        this.actionName = actionName;
    }

    protected abstract void doExecute(Task task, Request request, ActionListener<Response> listener);

    /** Runs the request as a new task; an exception thrown while starting goes to the listener. */
    @SuppressWarnings("unchecked")
    public void execute(ActionRequest request, ActionListener<Response> listener) {
        try {
            doExecute(new Task(actionName), (Request) request, listener);
        } catch (RuntimeException e) {
            listener.onFailure(e);
        }
    }
}
