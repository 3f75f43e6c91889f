/* Stand-in for the host's ML library: which ML features the node's settings turn on. */
package io.skylite.ml.common.settings;

import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.settings.Settings;

public class MLFeatureEnabledSetting {
    private final Settings settings;

    /**
     * The cluster service is ignored here, unlike the library, which follows setting updates
     * through it.
     */
    public MLFeatureEnabledSetting(ClusterService clusterService, Settings settings) {
        this.settings = settings;
    }

    public boolean isAgentFrameworkEnabled() {
        return Boolean.parseBoolean(settings.get("plugins.ml_commons.agent_framework_enabled", "true"));
    }

    public boolean isMcpServerEnabled() {
        return Boolean.parseBoolean(settings.get("plugins.ml_commons.mcp_server_enabled", "true"));
    }

    public boolean isMultiTenancyEnabled() {
        return MLCommonsSettings.ML_COMMONS_MULTI_TENANCY_ENABLED.get(settings);
    }
}
