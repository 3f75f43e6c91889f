/*
 * Stand-in for the host: the example host. It loads the plug-in, hands it the extensions that
 * java.util.ServiceLoader finds, calls createComponents, builds each transport action of
 * getActions() through its @Inject constructor, creates the plug-in's system indices, and serves
 * the handlers of getRestHandlers() over HTTP on 127.0.0.1. Closing it closes the plug-in.
 *
 * Start: ExampleHost <data file> [port] (port 9200 by default; 0 picks a free one).
 */
package io.skylite.node;

import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.ExtensiblePlugin;
import io.obronor.plugins.Plugin;
import io.obronor.plugins.SystemIndexPlugin;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.indices.SystemIndexDescriptor;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.rest.RestController;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.script.ScriptService;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import io.skylite.core.transport.TransportService;
import io.skylite.core.watcher.ResourceWatcherService;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.common.action.ActionListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ExampleHost implements Closeable {
    static final String PLUGIN_CLASS = "io.obronor.agent.AgentModulePlugin";

    private final NodeClient client;
    private final Plugin plugin;
    private final HttpServer server;
    private final List<RestHandler> handlers;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ExampleHost(Node node, Settings settings, int port) throws Exception {
        client = new NodeClient(node);
        plugin = (Plugin) Class.forName(PLUGIN_CLASS).getDeclaredConstructor().newInstance();
        if (plugin instanceof ExtensiblePlugin extensible) {
            extensible.loadExtensions(new ExtensiblePlugin.ExtensionLoader() {
                @Override
                public <T> List<T> loadExtensions(Class<T> type) {
                    return ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get).toList();
                }
            });
        }
        ClusterService cluster = new ClusterService(settings);
        List<Object> components = new ArrayList<>(plugin.createComponents(client, cluster, client.threadPool(), new ResourceWatcherService(),
            new ScriptService(), NamedXContentRegistry.EMPTY, new Environment(settings), new NodeEnvironment(), new NamedWriteableRegistry(),
            new IndexNameExpressionResolver(), RepositoriesService::new));
        components.addAll(List.of(client, cluster, client.threadPool(), settings, new TransportService(), new ActionFilters(),
            NamedXContentRegistry.EMPTY));
        Injector injector = new Injector(components);
        List<RestHandler> rest = List.of();
        if (plugin instanceof ActionPlugin actions) {
            for (ActionPlugin.ActionHandler handler : actions.getActions()) {
                HandledTransportAction transport = (HandledTransportAction) injector.get(handler.transportAction());
                client.register(handler.action(), transport::execute);
            }
            rest = actions.getRestHandlers(settings, new RestController(), new ClusterSettings(), new IndexScopedSettings(),
                new SettingsFilter(), new IndexNameExpressionResolver(), DiscoveryNodes::new);
        }
        handlers = rest;
        if (plugin instanceof SystemIndexPlugin systemIndices) {
            for (SystemIndexDescriptor descriptor : systemIndices.getSystemIndexDescriptors(settings)) {
                client.admin().indices().create(new CreateIndexRequest(descriptor.indexPattern()), ActionListener.wrap(r -> { }, e -> { }));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::serve);
        server.start();
    }

    public static ExampleHost start(Node node, Settings settings, int port) throws Exception {
        return new ExampleHost(node, settings, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Answers with the handler whose route matches, literal path parts preferred over parameters. */
    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        RestHandler chosen = null;
        Map<String, String> chosenParameters = Map.of();
        boolean pathMatched = false;
        for (RestHandler handler : handlers) {
            for (RestHandler.Route route : handler.routes()) {
                Map<String, String> found = match(route.path().split("/"), path);
                if (found == null) {
                    continue;
                }
                pathMatched = true;
                if (route.method().equals(method) && (chosen == null || found.size() < chosenParameters.size())) {
                    chosen = handler;
                    chosenParameters = found;
                }
            }
        }
        params.putAll(chosenParameters);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        RestResponse response;
        if (chosen == null) {
            response = new RestResponse(pathMatched ? 405 : 404, "{\"error\":\"no handler for " + method + " " + exchange.getRequestURI().getPath() + "\"}");
        } else {
            CompletableFuture<RestResponse> answer = new CompletableFuture<>();
            try {
                chosen.handleRequest(new RestRequest(method, exchange.getRequestURI().getPath(), params, body), answer::complete, client);
                response = answer.get(5, TimeUnit.MINUTES);
            } catch (Exception e) {
                response = RestResponse.error(e);
            }
        }
        byte[] content = response.content() == null ? new byte[0] : response.content().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(response.status(), content.length == 0 ? -1 : content.length);
        exchange.getResponseBody().write(content);
        exchange.close();
    }

    /** The path parameters when the route matches the path, or null. */
    private static Map<String, String> match(String[] route, String[] path) {
        if (route.length != path.length) {
            return null;
        }
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < route.length; i++) {
            if (route[i].startsWith("{") && route[i].endsWith("}")) {
                found.put(route[i].substring(1, route[i].length() - 1), URLDecoder.decode(path[i], StandardCharsets.UTF_8));
            } else if (!route[i].equals(path[i])) {
                return null;
            }
        }
        return found;
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        plugin.close();
        client.threadPool().shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ExampleHost <data file> [port]");
            System.exit(2);
        }
        ExampleHost host = start(Node.load(Path.of(args[0])), Settings.EMPTY, args.length > 1 ? Integer.parseInt(args[1]) : 9200);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Serving on http://127.0.0.1:" + host.port() + " (Ctrl-C to stop)");
    }
}
