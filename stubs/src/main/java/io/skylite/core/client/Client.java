/* Stand-in for the host: the node client the plug-in's code talks to the node through. */
package io.skylite.core.client;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexResponse;
import io.skylite.core.action.admin.indices.get.GetIndexRequest;
import io.skylite.core.action.admin.indices.get.GetIndexResponse;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.delete.DeleteResponse;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesRequest;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesResponse;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.search.MultiSearchRequest;
import io.skylite.core.action.search.MultiSearchResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.threadpool.ThreadPool;

public interface Client {

    void search(SearchRequest request, ActionListener<SearchResponse> listener);

    void multiSearch(MultiSearchRequest request, ActionListener<MultiSearchResponse> listener);

    void get(GetRequest request, ActionListener<GetResponse> listener);

    void index(IndexRequest request, ActionListener<IndexResponse> listener);

    void delete(DeleteRequest request, ActionListener<DeleteResponse> listener);

    void fieldCaps(FieldCapabilitiesRequest request, ActionListener<FieldCapabilitiesResponse> listener);

    <Response extends ActionResponse> void execute(ActionType<Response> action, ActionRequest request,
                                                   ActionListener<Response> listener);

    AdminClient admin();

    ThreadPool threadPool();

    /** The administrative part of the client. */
    interface AdminClient {
        IndicesAdminClient indices();
    }

    /** Index administration. */
    interface IndicesAdminClient {
        void getIndex(GetIndexRequest request, ActionListener<GetIndexResponse> listener);

        void create(CreateIndexRequest request, ActionListener<CreateIndexResponse> listener);
    }
}
