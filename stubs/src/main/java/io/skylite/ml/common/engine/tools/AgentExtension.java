/* Stand-in for the host's ML library: an extension that contributes tool factories. */
package io.skylite.ml.common.engine.tools;

import java.util.List;

public interface AgentExtension {
    List<Tool.Factory<? extends Tool>> getToolFactories();
}
