/* Stand-in for the host: resolves index expressions (the node client resolves them itself). */
package io.skylite.core.cluster.metadata;

public class IndexNameExpressionResolver {
}
