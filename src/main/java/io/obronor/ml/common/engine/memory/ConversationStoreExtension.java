package io.obronor.ml.common.engine.memory;

/**
 * Implemented by extensions that supply a conversation store; the plug-in uses the first non-null
 * one it finds.
 */
public interface ConversationStoreExtension {

    /** The store, or null to leave the choice to another extension. */
    ConversationStore getConversationStore();
}
