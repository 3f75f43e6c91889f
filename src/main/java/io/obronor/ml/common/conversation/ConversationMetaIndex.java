/*
 * Records conversations as documents in the meta index and confirms that a given id has one.
 * Creating a conversation first asks the indices handler to create the index with its mapping.
 * Only after that answers does it index a document with the name and the current instant as an
 * ISO-8601 string, then answer the id the client assigned. A lookup is a get by id that turns a
 * missing document into a 404 error. A failure at any step goes straight to the caller's listener.
 */
package io.obronor.ml.common.conversation;

import io.obronor.ml.common.engine.systemindices.MLIndicesHandler;
import io.skylite.common.action.ActionListener;
import io.skylite.core.StatusException;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;

import java.time.Instant;
import java.util.Map;

/**
 * The index of conversations: one document per conversation, holding its name and when it began.
 */
public class ConversationMetaIndex {
    /**
     * Tests search this name with a trailing wildcard to count the conversations kept.
     */
    public static final String META_INDEX = ".plugins-ml-memory-meta";

    /**
     * create_time is mapped as a date so the ISO-8601 strings written below are parsed as times;
     * name is analysed text.
     */
    private static final Map<String, Object> META_MAPPING = Map.of("properties", Map.of(
        "name", Map.of("type", "text"),
        "create_time", Map.of("type", "date")));

    private final Client client;
    private final MLIndicesHandler indicesHandler;

    public ConversationMetaIndex(final Client client, final ClusterService clusterService) {
        this.client = client;
        // Each instance builds its own handler from the same client and cluster service.
        this.indicesHandler = new MLIndicesHandler(clusterService, client);
    }

    /** Starts a conversation and answers its id. */
    public void createConversation(final String name, final ActionListener<String> listener) {
        // The index call is nested in the creation callback, so no document is written until the
        // create request has answered. If creation fails, the listener gets that failure and
        // nothing is indexed.
        indicesHandler.initIndexIfAbsent(META_INDEX, META_MAPPING, ActionListener.wrap(created -> client.index(
            new IndexRequest(META_INDEX).source(Map.of("name", name, "create_time", Instant.now().toString())),
            ActionListener.wrap(response -> listener.onResponse(response.getId()), listener::onFailure)), listener::onFailure));
    }

    /** Answers the id when the conversation exists, and a not-found error when it does not. */
    public void checkExists(final String conversationId, final ActionListener<String> listener) {
        // On success the caller gets back the same id it passed in, so it can chain straight on to
        // reading that conversation.
        client.get(new GetRequest(META_INDEX, conversationId), ActionListener.wrap(response -> {
            if (!response.isExists()) {
                // This message text is what callers and tests match, for example "Memory [nope]
                // not found".
                listener.onFailure(new StatusException("Memory [" + conversationId + "] not found", 404));
                // Without this return, the listener would also receive onResponse after the
                // failure.
                return;
            }
            listener.onResponse(conversationId);
        }, listener::onFailure));
    }
}
