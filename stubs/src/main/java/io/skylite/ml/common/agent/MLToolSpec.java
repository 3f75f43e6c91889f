/* Stand-in for the host's ML library: one tool of an agent: its type, name and fixed parameters. */
package io.skylite.ml.common.agent;

import java.util.Map;

public record MLToolSpec(String type, String name, String description, Map<String, String> parameters) {
}
