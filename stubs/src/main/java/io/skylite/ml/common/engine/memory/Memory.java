/* Stand-in for the host's ML library: a memory an agent keeps its conversation in, and its factory. */
package io.skylite.ml.common.engine.memory;

import io.skylite.common.action.ActionListener;

import java.util.List;

public interface Memory<T> {

    String getType();

    /** The id the conversation is kept under. */
    String getId();

    /** Keeps an exchange and answers its id. */
    void save(String input, String response, ActionListener<String> listener);

    /** The exchanges kept so far, oldest first. */
    void getMessages(ActionListener<List<T>> listener);

    interface Factory<M extends Memory<?>> {
        /** Opens the memory with the id, or a new one with the name when the id is null. */
        void create(String name, String memoryId, ActionListener<M> listener);
    }
}
