/* Stand-in for the host: the node's transport (one node, so requests never leave it). */
package io.skylite.core.transport;

public class TransportService {
}
