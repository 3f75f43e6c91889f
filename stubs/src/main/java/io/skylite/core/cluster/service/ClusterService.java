/* Stand-in for the host: the cluster, which here is one node. */
package io.skylite.core.cluster.service;

import io.skylite.core.settings.Settings;

public class ClusterService {
    private final Settings settings;

    public ClusterService(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }
}
