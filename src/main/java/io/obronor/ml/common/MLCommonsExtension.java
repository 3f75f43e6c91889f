package io.obronor.ml.common;

import io.obronor.ml.common.engine.memory.ConversationStore;
import io.obronor.ml.common.engine.memory.ConversationStoreExtension;
import io.skylite.ml.common.engine.tools.AgentExtension;
import io.skylite.ml.common.engine.tools.Tool;

import java.util.List;

/**
 * The extension point plug-ins implement to contribute tool factories, a conversation store, or
 * both; each part contributes nothing unless overridden.
 */
public interface MLCommonsExtension extends AgentExtension, ConversationStoreExtension {

    @Override
    default List<Tool.Factory<? extends Tool>> getToolFactories() {
        return List.of();
    }

    @Override
    default ConversationStore getConversationStore() {
        return null;
    }
}
