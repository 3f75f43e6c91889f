/*
 * Serves the conversation store contract by sending each call either to a store set through
 * setConversationStore or, while none is set, down an index-backed path. On that path,
 * conversations go through ConversationMetaIndex and each exchange becomes its own document in the
 * memory message index, tied to its conversation by memory_id. Reading first confirms the
 * conversation exists, then searches its exchanges and orders them by create_time. The store field
 * is checked on every call, so setting it changes the path only for calls made afterwards.
 */
package io.obronor.ml.common.engine.memory;

import io.obronor.ml.common.conversation.ConversationMetaIndex;
import io.obronor.ml.common.engine.systemindices.MLIndicesHandler;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.index.query.QueryBuilders;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keeps conversations: in the store an extension supplied when there is one, otherwise in the
 * conversation meta index and the memory message index.
 */
public class MLMemoryManager implements ConversationStore {
    /** The most exchanges of one conversation that are read back. */
    private static final int MAX_INTERACTIONS = 10000;

    private final Client client;
    private final ConversationMetaIndex conversationMetaIndex;
    /**
     * Null until setConversationStore is called; while null, all three operations use the indices.
     */
    private ConversationStore conversationStore;

    public MLMemoryManager(final Client client, final ClusterService clusterService, final ConversationMetaIndex conversationMetaIndex) {
        this.client = client;
        this.conversationMetaIndex = conversationMetaIndex;
    }

    /** Hands every conversation to the store from then on. */
    public void setConversationStore(final ConversationStore conversationStore) {
        // Passing null sends later calls back to the index path.
        this.conversationStore = conversationStore;
    }

    @Override
    public void createConversation(final String name, final ActionListener<String> listener) {
        if (conversationStore != null) {
            conversationStore.createConversation(name, listener);
            return;
        }
        conversationMetaIndex.createConversation(name, listener);
    }

    @Override
    public void createInteraction(final String conversationId, final String input, final String response,
                                  final ActionListener<String> listener) {
        if (conversationStore != null) {
            conversationStore.createInteraction(conversationId, input, response, listener);
            return;
        }
        // memory_id is the conversation's id and is later matched exactly by a term query.
        // create_time is the ISO-8601 text of the current instant, which getInteractions sorts on.
        IndexRequest request = new IndexRequest(MLIndicesHandler.MEMORY_MESSAGE_INDEX).source(Map.of("memory_id", conversationId,
            "input", input, "response", response, "create_time", Instant.now().toString()));
        // The caller gets the id of the new exchange document, not the conversation id.
        client.index(request, ActionListener.wrap(indexed -> listener.onResponse(indexed.getId()), listener::onFailure));
    }

    @Override
    public void getInteractions(final String conversationId, final ActionListener<List<Interaction>> listener) {
        if (conversationStore != null) {
            conversationStore.getInteractions(conversationId, listener);
            return;
        }
        // The existence check runs first, so an unknown conversation fails with the 404 from
        // ConversationMetaIndex instead of answering an empty list.
        conversationMetaIndex.checkExists(conversationId, ActionListener.wrap(exists -> {
            // Lenient options let the search return no hits when the message index does not exist
            // yet, rather than fail. The term query on the keyword field matches the id exactly.
            // At most MAX_INTERACTIONS hits come back.
            SearchRequest search = new SearchRequest(MLIndicesHandler.MEMORY_MESSAGE_INDEX)
                .indicesOptions(IndicesOptions.lenientExpandOpen())
                .source(new SearchSourceBuilder().size(MAX_INTERACTIONS).query(QueryBuilders.termQuery("memory_id", conversationId)));
            client.search(search, ActionListener.wrap(response -> {
                List<SearchHit> hits = new ArrayList<>(List.of(response.getHits().getHits()));
                // Hits are ordered by the string form of create_time. A missing value compares as
                // "null". List.sort is stable, so hits with equal times keep the order the search
                // returned.
                hits.sort(Comparator.comparing(hit -> String.valueOf(hit.getSourceAsMap().get("create_time"))));
                List<Interaction> interactions = new ArrayList<>();
                for (SearchHit hit : hits) {
                    // Only input and response are carried over; the document id and create_time
                    // are dropped.
                    interactions.add(new Interaction((String) hit.getSourceAsMap().get("input"), (String) hit.getSourceAsMap().get("response")));
                }
                listener.onResponse(interactions);
            }, listener::onFailure));
        }, listener::onFailure));
    }
}
