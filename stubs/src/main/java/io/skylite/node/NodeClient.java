/*
 * Stand-in for the host: the node's client, answering the plug-in's calls from the data the node
 * holds. Listeners are called on the calling thread.
 */
package io.skylite.node;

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
import io.skylite.core.action.fieldcaps.FieldCapabilities;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesRequest;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesResponse;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.search.MultiSearchRequest;
import io.skylite.core.action.search.MultiSearchResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.MappingMetadata;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.geo.planning.PlanAction;
import io.skylite.core.geo.planning.PlanRequest;
import io.skylite.core.geo.routing.RouteAction;
import io.skylite.core.geo.routing.RouteRequest;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchHits;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.aggregations.Aggregations;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.ml.common.transport.connector.MLExecuteConnectorAction;
import io.skylite.ml.common.transport.prediction.MLPredictionTaskAction;
import io.skylite.node.Node.Doc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import org.apache.lucene.search.TotalHits;

public class NodeClient implements Client {
    private final Node node;
    private final Queries queries;
    private final Aggs aggs;
    private final Map<String, BiConsumer<ActionRequest, ActionListener<ActionResponse>>> actions = new LinkedHashMap<>();
    private final ThreadPool threadPool = new ThreadPool();

    public NodeClient(Node node) {
        this.node = node;
        Models models = new Models(node);
        this.queries = new Queries(node, models);
        this.aggs = new Aggs(node, queries);
        Network network = new Network(node);
        register(MLPredictionTaskAction.INSTANCE, (request, listener) -> answer(() -> models.predict(request), listener));
        register(RouteAction.INSTANCE, (request, listener) -> answer(() -> network.route((RouteRequest) request), listener));
        Connectors connectors = new Connectors(node);
        register(MLExecuteConnectorAction.INSTANCE, (request, listener) -> answer(() -> connectors.execute(request), listener));
        register(PlanAction.INSTANCE, (request, listener) -> answer(() -> network.plan((PlanRequest) request), listener));
    }

    /** Answers the action's requests with the handler. */
    @SuppressWarnings("unchecked")
    public <R extends ActionResponse> void register(ActionType<R> action, BiConsumer<ActionRequest, ActionListener<R>> handler) {
        actions.put(action.name(), (request, listener) -> handler.accept(request, (ActionListener<R>) (ActionListener<?>) listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends ActionResponse> void execute(ActionType<R> action, ActionRequest request, ActionListener<R> listener) {
        BiConsumer<ActionRequest, ActionListener<ActionResponse>> handler = actions.get(action.name());
        if (handler == null) {
            listener.onFailure(new IllegalArgumentException("no handler for action [" + action.name() + "]"));
            return;
        }
        handler.accept(request, (ActionListener<ActionResponse>) listener);
    }

    /** Answers with what the call returns, or fails with what it throws. */
    static <T> void answer(Callable<T> call, ActionListener<? super T> listener) {
        T response;
        try {
            response = call.call();
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        listener.onResponse(response);
    }

    @Override
    public void search(SearchRequest request, ActionListener<SearchResponse> listener) {
        answer(() -> search(request), listener);
    }

    @Override
    public void multiSearch(MultiSearchRequest request, ActionListener<MultiSearchResponse> listener) {
        List<MultiSearchResponse.Item> items = new ArrayList<>();
        for (SearchRequest each : request.requests()) {
            try {
                items.add(new MultiSearchResponse.Item(search(each), null));
            } catch (Exception e) {
                items.add(new MultiSearchResponse.Item(null, e));
            }
        }
        listener.onResponse(new MultiSearchResponse(items.toArray(new MultiSearchResponse.Item[0])));
    }

    @Override
    public void get(GetRequest request, ActionListener<GetResponse> listener) {
        answer(() -> {
            // A missing index holds no document.
            Node.Index index = node.index(request.index(), false);
            Map<String, Object> source = index == null ? null : index.documents().get(request.id());
            return new GetResponse(request.id(), source == null ? null : new LinkedHashMap<>(source));
        }, listener);
    }

    @Override
    public void index(IndexRequest request, ActionListener<IndexResponse> listener) {
        String id = request.id() == null ? UUID.randomUUID().toString() : request.id();
        synchronized (node) {
            node.index(request.index(), true).documents().put(id, new LinkedHashMap<>(request.source()));
        }
        listener.onResponse(new IndexResponse(id));
    }

    @Override
    public void delete(DeleteRequest request, ActionListener<DeleteResponse> listener) {
        boolean found;
        synchronized (node) {
            Node.Index index = node.index(request.index(), false);
            found = index != null && index.documents().remove(request.id()) != null;
        }
        listener.onResponse(new DeleteResponse(request.id(), found));
    }

    @Override
    public void fieldCaps(FieldCapabilitiesRequest request, ActionListener<FieldCapabilitiesResponse> listener) {
        Map<String, Map<String, FieldCapabilities>> fields = new LinkedHashMap<>();
        List<String> wanted = List.of(request.fields());
        for (String index : node.resolve(request.indices())) {
            node.fieldTypes(index).forEach((field, type) -> {
                if (wanted.contains("*") || wanted.contains(field)) {
                    fields.computeIfAbsent(field, f -> new LinkedHashMap<>()).put(type, new FieldCapabilities(field, type));
                }
            });
        }
        listener.onResponse(new FieldCapabilitiesResponse(fields));
    }

    @Override
    public ThreadPool threadPool() {
        return threadPool;
    }

    @Override
    public AdminClient admin() {
        return () -> new IndicesAdminClient() {
            @Override
            public void getIndex(GetIndexRequest request, ActionListener<GetIndexResponse> listener) {
                NodeClient.this.getIndex(request, listener);
            }

            @Override
            public void create(CreateIndexRequest request, ActionListener<CreateIndexResponse> listener) {
                boolean created;
                synchronized (node) {
                    created = !node.indices.containsKey(request.index());
                    if (created) {
                        node.indices.put(request.index(), new Node.Index(request.mapping(), new LinkedHashMap<>()));
                    }
                }
                listener.onResponse(new CreateIndexResponse(created));
            }
        };
    }

    private void getIndex(GetIndexRequest request, ActionListener<GetIndexResponse> listener) {
        answer(() -> {
            Map<String, MappingMetadata> mappings = new LinkedHashMap<>();
            for (String name : node.resolve(request.indices())) {
                Node.Index index = node.index(name, false);
                if (index != null) {
                    mappings.put(name, new MappingMetadata(index.mappings()));
                } else if (!request.indicesOptions().ignoreUnavailable()) {
                    throw new IllegalArgumentException("no such index [" + name + "]");
                }
            }
            return new GetIndexResponse(mappings);
        }, listener);
    }

    @SuppressWarnings("unchecked")
    SearchResponse search(SearchRequest request) {
        Map<String, Object> pipeline = null;
        if (request.pipeline() != null) {
            pipeline = node.pipelines.get(request.pipeline());
            if (pipeline == null) {
                throw new IllegalArgumentException("pipeline [" + request.pipeline() + "] is not defined");
            }
        }
        List<Doc> docs = new ArrayList<>();
        synchronized (node) {
            for (String name : node.resolve(request.indices())) {
                Node.Index index = node.index(name, false);
                if (index == null && !request.indicesOptions().ignoreUnavailable()) {
                    throw new IllegalArgumentException("no such index [" + name + "]");
                }
                if (index != null) {
                    index.documents().forEach((id, source) -> docs.add(new Doc(name, id, source)));
                }
            }
        }
        Map<String, Object> body = request.source().body();
        Map<Doc, Double> matched = queries.match((Map<String, Object>) body.get("query"), docs);
        List<Map.Entry<Doc, Double>> ranked = matched.entrySet().stream()
            .sorted(Map.Entry.<Doc, Double>comparingByValue(Comparator.reverseOrder())).toList();

        int from = body.get("from") instanceof Number n ? n.intValue() : 0;
        int size = body.get("size") instanceof Number n ? n.intValue() : 10;
        List<SearchHit> hits = new ArrayList<>();
        for (Map.Entry<Doc, Double> each : ranked.subList(Math.min(from, ranked.size()), Math.min(from + size, ranked.size()))) {
            hits.add(hit(each.getKey(), each.getValue(), body, pipeline));
        }
        TotalHits total = Boolean.FALSE.equals(body.get("track_total_hits")) ? null
            : new TotalHits(matched.size(), TotalHits.Relation.EQUAL_TO);
        Object definitions = body.containsKey("aggs") ? body.get("aggs") : body.get("aggregations");
        Aggregations aggregations = definitions == null ? null
            : new Aggregations(aggs.compute((Map<String, Object>) definitions, new ArrayList<>(matched.keySet())));
        return new SearchResponse(new SearchHits(hits.toArray(new SearchHit[0]), total), aggregations);
    }

    /** One hit: its source filtered as asked, the fields asked for, and the pipeline's markings. */
    @SuppressWarnings("unchecked")
    private static SearchHit hit(Doc doc, double score, Map<String, Object> body, Map<String, Object> pipeline) {
        Map<String, DocumentField> fields = new LinkedHashMap<>();
        if (body.get("fields") instanceof List<?> asked) {
            for (Object field : asked) {
                List<Object> values = Fields.values(doc.source(), String.valueOf(field));
                if (!values.isEmpty()) {
                    fields.put(String.valueOf(field), new DocumentField(values));
                }
            }
        }
        Object filter = body.get("_source");
        Map<String, Object> source = Boolean.FALSE.equals(filter) ? null : new LinkedHashMap<>(doc.source());
        if (source != null && !(filter == null || filter instanceof Boolean)) {
            Map<String, Object> spec = filter instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of("includes", filter);
            List<Object> includes = spec.get("includes") instanceof List<?> l ? (List<Object>) l
                : spec.get("includes") == null ? List.of() : List.of(spec.get("includes"));
            List<Object> excludes = spec.get("excludes") instanceof List<?> l ? (List<Object>) l
                : spec.get("excludes") == null ? List.of() : List.of(spec.get("excludes"));
            source.keySet().removeIf(key -> (!includes.isEmpty() && !includes.contains(key)) || excludes.contains(key));
        }
        if (source != null && pipeline != null) {
            String field = String.valueOf(pipeline.get("field"));
            for (String mark : List.of("crs", "interpolation", "coverage", "truncated")) {
                if (pipeline.get(mark) != null) {
                    source.put(field + "_" + mark, pipeline.get(mark));
                }
            }
        }
        return new SearchHit(doc.index(), doc.id(), (float) score, source, fields);
    }
}
