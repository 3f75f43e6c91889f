package io.obronor.ml.common.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * Knows the parameter names under which agents' tools name a model (model_id,
 * inference_model_id, ...), gathered from every registered tool factory.
 */
public final class AgentModelsSearcher {
    private static final Set<String> MODEL_KEYS = new TreeSet<>();

    private AgentModelsSearcher() {}

    public static synchronized void registerModelKeys(final Set<String> modelKeys) {
        MODEL_KEYS.addAll(modelKeys);
    }
}
