/* Stand-in for the host: the nodes of the cluster (here, one). */
package io.skylite.core.cluster.node;

public class DiscoveryNodes {
}
