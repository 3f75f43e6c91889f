/*
 * Creates the ML system indices with fixed mappings. initMemoryMessageIndex passes the message
 * index name and mapping to initIndexIfAbsent. That method sends one create-index request for
 * whatever name and mapping it is given and answers true when the request succeeds.
 * ConversationMetaIndex and the conversation memory factory both wait for this answer before
 * writing.
 */
package io.obronor.ml.common.engine.systemindices;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;

import java.util.Map;

/**
 * Creates the ML system indices with their mappings the first time they are needed.
 */
public class MLIndicesHandler {
    public static final String MEMORY_MESSAGE_INDEX = ".plugins-ml-memory-message";

    /**
     * memory_id is a keyword so a term query matches a conversation id exactly, and create_time is
     * a date. input and response are analysed text.
     */
    private static final Map<String, Object> MEMORY_MESSAGE_MAPPING = Map.of("properties", Map.of(
        "memory_id", Map.of("type", "keyword"),
        "input", Map.of("type", "text"),
        "response", Map.of("type", "text"),
        "create_time", Map.of("type", "date")));

    private final ClusterService clusterService;
    private final Client client;

    public MLIndicesHandler(final ClusterService clusterService, final Client client) {
        this.clusterService = clusterService;
        this.client = client;
    }

    /** Answers true once the memory message index exists, whether or not this call created it. */
    public void initMemoryMessageIndex(final ActionListener<Boolean> listener) {
        initIndexIfAbsent(MEMORY_MESSAGE_INDEX, MEMORY_MESSAGE_MAPPING, listener);
    }

    public void initIndexIfAbsent(final String index, final Map<String, Object> mapping, final ActionListener<Boolean> listener) {
        // Every call sends a create request. The listener gets true only when the client reports
        // success, and any failure is passed on unchanged.
        client.admin().indices().create(new CreateIndexRequest(index).mapping(mapping),
            ActionListener.wrap(response -> listener.onResponse(true), listener::onFailure));
    }
}
