/* Stand-in for the host: requests answered by the cluster manager. */
package io.skylite.core.action.clustermanager;

import java.time.Duration;

public final class ClusterManagerNodeRequest {
    public static final Duration DEFAULT_CLUSTER_MANAGER_NODE_TIMEOUT = Duration.ofSeconds(30);

    private ClusterManagerNodeRequest() {}
}
