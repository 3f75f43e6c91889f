/*
 * Sends back the tool list the request carries, so the REST side decides what is listed; nothing
 * is looked up, filtered or reordered here.
 */
package io.obronor.agent.action.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.transport.tools.MLListToolsAction;

/**
 * Answers the tool catalogue the request carries, which the REST handler built from the merged
 * tool factories.
 */
public class ListToolsTransportAction extends HandledTransportAction<MLListToolsAction.Request, MLListToolsAction.Response> {

    @Inject
    public ListToolsTransportAction(final TransportService transportService, final ActionFilters actionFilters) {
        super(MLListToolsAction.NAME, transportService, actionFilters);
    }

    @Override
    protected void doExecute(final Task task, final MLListToolsAction.Request request,
                             final ActionListener<MLListToolsAction.Response> listener) {
        // Answers at once with the request's own list; an empty catalogue gives an empty response,
        // not an error.
        listener.onResponse(new MLListToolsAction.Response(request.tools()));
    }
}
