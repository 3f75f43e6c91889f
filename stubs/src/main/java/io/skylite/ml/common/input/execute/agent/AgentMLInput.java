/* Stand-in for the host's ML library: which agent to run, and the run's parameters. */
package io.skylite.ml.common.input.execute.agent;

import java.util.Map;

public record AgentMLInput(String agentId, Map<String, String> parameters) {
}
