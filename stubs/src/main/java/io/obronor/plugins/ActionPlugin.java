/* Stand-in for the host: a plug-in that adds transport actions and REST handlers. */
package io.obronor.plugins;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.rest.RestController;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;

import java.util.List;
import java.util.function.Supplier;

public interface ActionPlugin {

    /** An action and the transport action the host builds to answer it. */
    record ActionHandler<Request extends ActionRequest, Response extends ActionResponse>(
        ActionType<Response> action, Class<? extends HandledTransportAction<Request, Response>> transportAction) {
    }

    default List<ActionHandler> getActions() {
        return List.of();
    }

    default List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
                                              IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                              IndexNameExpressionResolver indexNameExpressionResolver,
                                              Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of();
    }
}
