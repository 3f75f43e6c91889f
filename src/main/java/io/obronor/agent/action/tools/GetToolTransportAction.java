/*
 * Looks up one tool by exact name in the catalogue the request carries, rather than in any
 * registry of its own, and answers that entry or fails with status 404.
 */
package io.obronor.agent.action.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.StatusException;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.ml.common.ToolMetadata;
import io.skylite.ml.common.transport.tools.MLGetToolAction;

/**
 * Answers one tool of the catalogue the request carries; a name the catalogue lacks is a
 * not-found error.
 */
public class GetToolTransportAction extends HandledTransportAction<MLGetToolAction.Request, MLGetToolAction.Response> {

    @Inject
    public GetToolTransportAction(final TransportService transportService, final ActionFilters actionFilters) {
        super(MLGetToolAction.NAME, transportService, actionFilters);
    }

    @Override
    protected void doExecute(final Task task, final MLGetToolAction.Request request,
                             final ActionListener<MLGetToolAction.Response> listener) {
        // Scans in catalogue order and answers the first entry whose name equals the requested one
        // exactly, case included; the return keeps a second response from being sent.
        for (ToolMetadata tool : request.tools()) {
            if (tool.name().equals(request.toolName())) {
                listener.onResponse(new MLGetToolAction.Response(tool));
                return;
            }
        }
        // Reached only when no entry matched, an empty catalogue included.
        listener.onFailure(new StatusException("Failed to find tool with the provided tool name: " + request.toolName(), 404));
    }
}
