package io.obronor.ml.common.engine.memory;

import io.obronor.ml.common.engine.systemindices.MLIndicesHandler;
import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.ml.common.engine.memory.Memory;

import java.util.List;

/**
 * A conversation kept through the memory manager; agents select it with the memory type
 * {@code conversation_index}.
 */
public class ConversationIndexMemory implements Memory<ConversationStore.Interaction> {
    public static final String TYPE = "conversation_index";

    private final String conversationId;
    private final MLMemoryManager memoryManager;

    public ConversationIndexMemory(final String conversationId, final MLMemoryManager memoryManager) {
        this.conversationId = conversationId;
        this.memoryManager = memoryManager;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getId() {
        return conversationId;
    }

    @Override
    public void save(final String input, final String response, final ActionListener<String> listener) {
        memoryManager.createInteraction(conversationId, input, response, listener);
    }

    @Override
    public void getMessages(final ActionListener<List<ConversationStore.Interaction>> listener) {
        memoryManager.getInteractions(conversationId, listener);
    }

    public static class Factory implements Memory.Factory<ConversationIndexMemory> {
        private MLIndicesHandler mlIndicesHandler;
        private MLMemoryManager memoryManager;

        /** The memory reads and writes through the memory manager, not the client directly. */
        public void init(final Client client, final MLIndicesHandler mlIndicesHandler, final MLMemoryManager memoryManager) {
            this.mlIndicesHandler = mlIndicesHandler;
            this.memoryManager = memoryManager;
        }

        /** A new conversation when the id is null; otherwise the one with the id, which is checked when it is read. */
        @Override
        public void create(final String name, final String memoryId, final ActionListener<ConversationIndexMemory> listener) {
            mlIndicesHandler.initMemoryMessageIndex(ActionListener.wrap(ready -> {
                if (memoryId != null) {
                    listener.onResponse(new ConversationIndexMemory(memoryId, memoryManager));
                    return;
                }
                memoryManager.createConversation(name, ActionListener.wrap(
                    id -> listener.onResponse(new ConversationIndexMemory(id, memoryManager)), listener::onFailure));
            }, listener::onFailure));
        }
    }
}
