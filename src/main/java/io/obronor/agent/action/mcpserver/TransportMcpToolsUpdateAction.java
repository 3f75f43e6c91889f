/*
 * Searches the stored tools, indexes them by name, and merges each requested update into its
 * stored tool with updatedWith. Any unknown name refuses the whole request with 404 before
 * anything is written. The merged tools are stored through the helper, then sent to the
 * update-on-nodes action as a new register request, and the answer lists the updated names.
 */
package io.obronor.agent.action.mcpserver;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateOnNodesAction;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Updates registered MCP tools: what each update gives replaces what the tool held, the result is
 * stored, then applied on each node. A name not registered refuses the whole request.
 */
public class TransportMcpToolsUpdateAction extends HandledTransportAction<MLMcpToolsRegisterRequest, MLMcpToolsResponse> {
    private final Client client;
    private final McpToolsHelper mcpToolsHelper;

    @Inject
    public TransportMcpToolsUpdateAction(final TransportService transportService, final ActionFilters actionFilters,
                                         final Client client, final McpToolsHelper mcpToolsHelper) {
        super(MLMcpToolsUpdateAction.NAME, transportService, actionFilters);
        this.client = client;
        this.mcpToolsHelper = mcpToolsHelper;
    }

    @Override
    protected void doExecute(final Task task, final MLMcpToolsRegisterRequest request, final ActionListener<MLMcpToolsResponse> listener) {
        mcpToolsHelper.searchRegisteredTools(ActionListener.wrap(registered -> {
            Map<String, McpToolRegisterInput> byName = new HashMap<>();
            registered.forEach(tool -> byName.put(tool.name(), tool));
            List<McpToolRegisterInput> updated = new ArrayList<>();
            List<String> unknown = new ArrayList<>();
            // Known names are merged and unknown ones only collected, so the error can name them
            // all: stored [a, b] with updates [a, c] gives unknown [c] and a 404.
            for (McpToolRegisterInput update : request.getTools()) {
                if (byName.containsKey(update.name())) {
                    updated.add(byName.get(update.name()).updatedWith(update));
                } else {
                    unknown.add(update.name());
                }
            }
            if (!unknown.isEmpty()) {
                listener.onFailure(new StatusException("Tools " + unknown + " are not registered", 404));
                return;
            }
            // Names come from the merged tools, so they follow request order.
            List<String> names = updated.stream().map(McpToolRegisterInput::name).toList();
            // The request sent to nodes carries the merged full definitions, not the partial
            // updates, so nodes rebuild each tool from its complete stored form; it runs only
            // after storing succeeds.
            mcpToolsHelper.storeTools(updated, ActionListener.wrap(stored -> client.execute(MLMcpToolsUpdateOnNodesAction.INSTANCE,
                new MLMcpToolsRegisterRequest(updated),
                ActionListener.wrap(applied -> listener.onResponse(new MLMcpToolsResponse("updated", names)), listener::onFailure)),
                listener::onFailure));
        }, listener::onFailure));
    }
}
