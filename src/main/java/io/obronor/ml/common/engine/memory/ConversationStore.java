package io.obronor.ml.common.engine.memory;

import io.skylite.common.action.ActionListener;

import java.util.List;

/**
 * Where conversations and their exchanges are kept. An extension may supply one; without it the
 * memory manager keeps them in the ML memory indices.
 */
public interface ConversationStore {

    /** One question and the answer it got. */
    record Interaction(String input, String response) {}

    /** Starts a conversation and answers its id. */
    void createConversation(String name, ActionListener<String> listener);

    /** Adds an exchange to the conversation and answers the exchange's id. */
    void createInteraction(String conversationId, String input, String response, ActionListener<String> listener);

    /** The conversation's exchanges, oldest first; an unknown conversation is an error. */
    void getInteractions(String conversationId, ActionListener<List<Interaction>> listener);
}
