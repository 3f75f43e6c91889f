/*
 * Exposes a shortest-path query to an agent. validate checks that all five string parameters are
 * present and non-blank. run turns them into a RouteRequest, sends it through the client, and
 * hands the rendered text back through the listener. Bad node ids and failed routing calls both
 * come back as ordinary responses with an explanation, so the agent reads text rather than an
 * error; only an exception while rendering goes to onFailure. The nested Factory keeps the client
 * given to init and passes it to each tool it creates, so init has to run before create.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.core.geo.routing.RouteAction;
import io.skylite.core.geo.routing.RouteRequest;
import io.skylite.core.geo.routing.RouteResponse;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds a shortest path between two node ids on an indexed network.
 *
 * <p>The cost has no unit. It is summed from whatever the weight field holds, so the result is
 * reported as "whatever [field] holds", never converted.
 */
@ToolAnnotation(RouteTool.TYPE)
public class RouteTool implements Tool {

    public static final String NAME = "FindRoute";
    public static final String TYPE = "RouteTool";
    public static final String VERSION = "v1.0";

    public static final String INDEX_PARAM = "index";
    public static final String FIELD_PARAM = "field";
    public static final String WEIGHT_PARAM = "weight_field";
    public static final String FROM_PARAM = "from";
    public static final String TO_PARAM = "to";

    /**
     * How many nodes are written out before the answer is shortened to the route's first and last
     * few nodes.
     */
    static final int MAX_LISTED = 50;

    /**
     * Returned by the factory as the default description and used as each new instance's
     * description until setDescription replaces it.
     */
    private static final String DEFAULT_DESCRIPTION =
            "Use this tool to find a route between two points on an indexed network — roads, pipes, cables. "
                    + "Give it the index, the graph field describing the network, the field holding each edge's cost, "
                    + "and the two node ids. It returns the sequence of nodes to travel and the total cost in the units "
                    + "of whichever cost field you named. Use it for \"how do I get from A to B\", \"what is the shortest "
                    + "path\". Do not use it to find where things are, or to trace a path something already travelled.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Null until setAttributes is called; getAttributes returns the same map reference that was
     * set.
     */
    private Map<String, Object> attributes;
    private final Client client;

    /**
     * Factory.create calls this with whatever client Factory.init stored.
     */
    RouteTool(Client client) {
        this.client = client;
    }

    public String getType() { return TYPE; }
    public String getVersion() { return VERSION; }
    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public String getDescription() { return description; }
    @Override public void setDescription(String description) { this.description = description; }
    @Override public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    @Override
    public boolean validate(Map<String, String> parameters) {
        // A null map fails validation instead of throwing.
        if (parameters == null) {
            return false;
        }
        // Every parameter is required, and a value made only of whitespace counts as missing,
        // which matches the trim calls in request and describe.
        for (String required : List.of(INDEX_PARAM, FIELD_PARAM, WEIGHT_PARAM, FROM_PARAM, TO_PARAM)) {
            String value = parameters.get(required);
            if (value == null || value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        RouteRequest request;
        // Only a NumberFormatException from parsing from/to is caught here, and it is returned as
        // a normal response so the agent can correct its input; from="12a" yields a message naming
        // both parameters plus the parser's text.
        try {
            request = request(parameters);
        } catch (NumberFormatException e) {
            listener.onResponse((T) ("[" + FROM_PARAM + "] and [" + TO_PARAM + "] must be node ids, which are numbers: "
                    + e.getMessage()));
            return;
        }

        // On success the route is rendered with describe, and an exception during rendering is the
        // one case passed to onFailure.
        client.execute(RouteAction.INSTANCE, request, ActionListener.wrap(response -> {
            try {
                listener.onResponse((T) describe(response, parameters));
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }, e -> {
            // A failed routing call is turned into text naming the index rather than a failure, so
            // the agent can read why.
            listener.onResponse((T) ("Could not route through [" + parameters.get(INDEX_PARAM) + "]: "
                    + e.getMessage()));
        }));
    }

    /**
     * The graph field, weight field and node ids are trimmed, but the index name is passed as
     * given. " 42 " parses to 42, "-3" parses because Long.parseLong accepts a sign, and "4.2"
     * throws the NumberFormatException that run reports.
     */
    RouteRequest request(Map<String, String> parameters) {
        RouteRequest request = new RouteRequest(parameters.get(INDEX_PARAM));
        request.graphField(parameters.get(FIELD_PARAM).trim());
        request.weightField(parameters.get(WEIGHT_PARAM).trim());
        request.from(Long.parseLong(parameters.get(FROM_PARAM).trim()));
        request.to(Long.parseLong(parameters.get(TO_PARAM).trim()));
        return request;
    }

    /**
     * When found() is false the text says that no path exists, which keeps it apart from a search
     * error. Otherwise it gives the hop count, the total cost with the weight field named as its
     * unit, and the nodes.
     */
    String describe(RouteResponse response, Map<String, String> parameters) {
        String from = parameters.get(FROM_PARAM).trim();
        String to = parameters.get(TO_PARAM).trim();

        if (response.found() == false) {
            return "There is no route from " + from + " to " + to
                    + " through [" + parameters.get(FIELD_PARAM) + "]. The network is disconnected between them,"
                    + " or its direction of travel forbids it. This is not a failure to search; no such path exists.\n";
        }

        List<Long> nodes = response.nodes();
        StringBuilder answer = new StringBuilder();
        answer.append("A route from ").append(from).append(" to ").append(to).append(" exists: ");
        // A count of 1 gives "1 hop"; 0 or 2 give "0 hops" or "2 hops".
        answer.append(response.hops()).append(response.hops() == 1 ? " hop" : " hops");
        // Locale.ROOT keeps the number's format independent of the server locale; %n ends this
        // line with the platform separator, while the other lines end in '\n'.
        answer.append(String.format(Locale.ROOT, ", total cost %d in whatever units [%s] holds.%n",
                response.cost(), parameters.get(WEIGHT_PARAM)));

        // Routes of up to MAX_LISTED nodes are listed whole using the list's bracketed form, such
        // as [3, 7, 9]. Longer routes show five nodes from each end, so a 60-node route shows
        // indexes 0–4 and 55–59.
        if (nodes.size() <= MAX_LISTED) {
            answer.append("The nodes to travel, in order: ").append(nodes).append('\n');
        } else {
            // Say that the route was shortened, rather than showing only its ends.
            answer.append("The route has ").append(nodes.size()).append(" nodes, too many to list. It begins ")
                    .append(nodes.subList(0, 5)).append(" and ends ")
                    .append(nodes.subList(nodes.size() - 5, nodes.size()))
                    .append(". The middle is omitted here, not missing from the route.\n");
        }
        return answer.toString();
    }

    /**
     * Lazily creates one shared Factory. The first check avoids the lock once the instance exists,
     * and the second check, made while holding the lock on RouteTool.class, stops two racing
     * threads from each creating one.
     */
    public static class Factory implements Tool.Factory<RouteTool> {

        private Client client;
        private static Factory INSTANCE;

        /** @return The singleton instance of this factory. */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (RouteTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Every later create hands this client to its tool; a tool created before init gets a null
         * client.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public RouteTool create(Map<String, Object> params) {
            // params is ignored, and each call returns a fresh tool with the default name and
            // description.
            return new RouteTool(client);
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return VERSION;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            // LinkedHashMap keeps the properties in insertion order. All five are declared as
            // strings, including the node ids that request parses to long, and all five are
            // required, which matches validate.
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(INDEX_PARAM, Map.of("type", "string", "description", "the index holding the network"));
            properties.put(FIELD_PARAM, Map.of("type", "string",
                    "description", "the graph_edge field describing the network"));
            properties.put(WEIGHT_PARAM, Map.of("type", "string",
                    "description", "the edge field holding each edge's cost"));
            properties.put(FROM_PARAM, Map.of("type", "string", "description", "the node id to start from"));
            properties.put(TO_PARAM, Map.of("type", "string", "description", "the node id to reach"));

            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put("input_schema", Map.of(
                    "type", "object",
                    "properties", properties,
                    "required", List.of(INDEX_PARAM, FIELD_PARAM, WEIGHT_PARAM, FROM_PARAM, TO_PARAM)
            ));
            schema.put("strict", false);
            return schema;
        }
    }
}
