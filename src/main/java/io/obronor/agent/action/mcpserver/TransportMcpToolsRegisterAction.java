/*
 * Collects the requested names, searches the stored tools, and refuses with 409 if any name
 * repeats in the request or is already stored. Otherwise it stores the tools through the helper
 * and then executes the on-nodes register action with the same request. Every step answers through
 * nested listeners, so the response comes only after both storing and applying succeed.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterOnNodesAction;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.obronor.agent.transport.mcpserver.requests.register.MLMcpToolsRegisterRequest;
import io.obronor.agent.transport.mcpserver.responses.MLMcpToolsResponse;
import io.skylite.common.action.ActionListener;
import io.skylite.core.StatusException;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers tools to serve over MCP: a name already registered, or given twice, refuses the whole
 * request; otherwise the tools are stored, then applied on each node.
 */
public class TransportMcpToolsRegisterAction extends HandledTransportAction<MLMcpToolsRegisterRequest, MLMcpToolsResponse> {
    private final Client client;
    private final McpToolsHelper mcpToolsHelper;

    @Inject
    public TransportMcpToolsRegisterAction(final TransportService transportService, final ActionFilters actionFilters,
                                           final Client client, final McpToolsHelper mcpToolsHelper) {
        super(MLMcpToolsRegisterAction.NAME, transportService, actionFilters);
        this.client = client;
        this.mcpToolsHelper = mcpToolsHelper;
    }

    @Override
    protected void doExecute(final Task task, final MLMcpToolsRegisterRequest request, final ActionListener<MLMcpToolsResponse> listener) {
        List<String> names = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        // A name seen a second time goes into taken, while names keeps every occurrence in request
        // order: [a, b, a] gives names [a, b, a] and taken {a}.
        for (McpToolRegisterInput tool : request.getTools()) {
            if (names.contains(tool.name())) {
                taken.add(tool.name());
            }
            names.add(tool.name());
        }
        mcpToolsHelper.searchRegisteredTools(ActionListener.wrap(registered -> {
            // Stored names that the request also uses join taken; with b already stored, [a, b, a]
            // ends with taken {a, b} and a 409 naming both.
            registered.forEach(tool -> {
                if (names.contains(tool.name())) {
                    taken.add(tool.name());
                }
            });
            if (!taken.isEmpty()) {
                listener.onFailure(new StatusException("Tools " + taken + " are already registered or named twice; "
                    + "update them, or register them under other names", 409));
                return;
            }
            // The index is written before nodes are told; if the on-nodes call fails, that failure
            // reaches the listener while the tools stay stored.
            mcpToolsHelper.storeTools(request.getTools(), ActionListener.wrap(stored -> client.execute(
                MLMcpToolsRegisterOnNodesAction.INSTANCE, request,
                ActionListener.wrap(applied -> listener.onResponse(new MLMcpToolsResponse("created", names)), listener::onFailure)),
                listener::onFailure));
        }, listener::onFailure));
    }
}
