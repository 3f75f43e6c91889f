/*
 * Turns a timed multi-stop planning action into an agent tool: text arguments come in, a
 * PlanRequest goes to the cluster client, and the PlanResponse comes back as prose followed by the
 * plan's own JSON. In run, request picks the known keys and types each one with value.
 * client.execute then runs PlanAction asynchronously, and describe renders the result, with
 * minutes formatting durations. Unreadable arguments and failed plans are returned as answer text
 * rather than as listener failures, so the calling model sees them. The nested Factory is a
 * process-wide singleton that must be given a client through init before create builds tools, and
 * it publishes the tool's JSON input schema as an attribute.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.client.Client;
import io.skylite.core.geo.planning.PlanAction;
import io.skylite.core.geo.planning.PlanRequest;
import io.skylite.core.geo.planning.PlanResponse;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The annotation value matches TYPE, not NAME; the name the model sees defaults to NAME and can be
 * replaced through setName.
 */
@ToolAnnotation(PlanTool.TYPE)
public class PlanTool implements Tool {

    /**
     * The default tool name, which getName returns until setName replaces it.
     */
    public static final String NAME = "PlanStops";
    /**
     * Returned both by getType and by the factory's getDefaultType.
     */
    public static final String TYPE = "PlanTool";
    /**
     * Returned both by getVersion and by the factory's getDefaultVersion.
     */
    public static final String VERSION = "v1.0";

    /** The argument the network index is passed under. */
    public static final String INDEX_PARAM = "index";

    /** Marks where the plan's JSON begins in the tool's answer. */
    static final String PLAN_PREFIX = "Plan JSON: ";

    /** The tool arguments copied into the plan request body. */
    static final List<String> PLAN_PARAMS = List.of(
        "network",
        "profile",
        "profiles",
        "weight_field",
        "origin",
        "end",
        "return_to_origin",
        "stops",
        "stop_source",
        "order",
        "start",
        "time_zone",
        "budget",
        "tolerance_seconds",
        "max_wait_minutes",
        "calendars",
        "include_geometry");

    /** The description tells the model when to use this tool, and when FindRoute or a
     *  search fits instead. */
    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to plan timed visits to several stops over an indexed network: which "
                + "stops fit, in what order, when the plan arrives, waits and leaves at each, and "
                + "which stops do not fit and why. It works for any mover and any kind of stop: a "
                + "day of visits on foot, a patrol or inspection circuit with access windows, a "
                + "delivery or service round. Give it the network index, an origin, the stops (each "
                + "a node id, a point, or a document id, with optional duration, time window, opening "
                + "hours, fixed session starts and priority), a start time and time zone, and a "
                + "movement profile naming the network's edge cost to pay. It can keep the stops in "
                + "the order given or choose the best order, and it honours a cost budget or a "
                + "finish-by time. Every stop left out comes back with a reason code such as closed, "
                + "window_missed, unreachable or over_budget. Use it for \"plan my stops\", \"what can "
                + "we fit in before six\", \"order these checkpoints\". Do not use it for a single "
                + "journey between two nodes, which is FindRoute, or to find candidate places in the "
                + "first place, which is a search.";

    /**
     * Assigned only through setAttributes; nothing here initialises it, so getAttributes returns
     * null until then.
     */
    private Map<String, Object> attributes;
    /**
     * Starts as NAME and belongs to each instance, so renaming one tool does not rename others
     * made by the factory.
     */
    private String name = NAME;
    /**
     * Starts as DEFAULT_DESCRIPTION and can be replaced per instance through setDescription.
     */
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Fixed at construction; every plan call goes through it, and isConfigured depends only on its
     * being non-null.
     */
    private final Client client;

    /**
     * Package-private, so code outside this package obtains instances through Factory.create,
     * which passes in the factory's current client.
     */
    PlanTool(final Client client) {
        this.client = client;
    }

    /**
     * Fixed for every instance; unlike the name, it has no setter.
     */
    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Returns NAME unless setName has been called on this instance.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        // Any value is stored unchanged, with no check for null or blank text.
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(final String description) {
        // Stored as given, with no check for null or blank text.
        this.description = description;
    }

    /**
     * May return null when setAttributes was never called; the stored map is returned itself, so a
     * caller's changes show through.
     */
    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later changes to that map are seen
     * by getAttributes.
     */
    public void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Only checks that a client was supplied; it says nothing about whether the network index
     * exists.
     */
    @Override
    public boolean isConfigured() {
        return client != null;
    }

    /**
     * Checks only that the four keys the input schema lists as required are present. Their
     * contents are not parsed here, so malformed JSON in origin or stops still passes and is
     * handled later by value and by the plan action.
     */
    @Override
    public boolean validate(final Map<String, String> parameters) {
        // A null map fails validation outright instead of raising an exception in the loop.
        if (parameters == null) {
            return false;
        }
        // Each of these arguments must be present and not blank.
        for (String k : List.of(INDEX_PARAM, "origin", "stops", "start")) {
            String v = parameters.get(k);
            // Whitespace-only text counts as missing, the same rule request applies to the index;
            // unlike request, the literal text null passes here.
            if (v == null || v.isBlank()) {
                return false;
            }
        }
        // All four keys are present and not blank.
        return true;
    }

    /**
     * Argument errors and a failed plan both come back through onResponse as a String, cast
     * unchecked to T, so the listener must accept a String answer. Only an error while describing
     * a successful response goes to onFailure.
     */
    @Override
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        final PlanRequest request;
        try {
            // The request is built before any network call, so an unreadable argument set costs no
            // round trip.
            request = request(parameters);
        } catch (IllegalArgumentException e) {
            // The message reaches the model as the tool's answer, e.g. "The plan request could not
            // be read: [index] naming the network index is required".
            listener.onResponse((T) ("The plan request could not be read: " + e.getMessage()));
            // Returning here keeps the listener from being answered a second time by the execute
            // callbacks.
            return;
        }

        // Runs asynchronously, so this method returns before the plan finishes; one of the two
        // callbacks below later answers the listener, the failure one naming the index that was
        // asked for.
        client.execute(PlanAction.INSTANCE, request, ActionListener.wrap(response -> {
            // describe casts response fields and serialises the plan, so a missing or differently
            // typed field surfaces here as an exception.
            try {
                listener.onResponse((T) describe(response));
            } catch (Exception e) {
                // Rendering problems are reported as failures, unlike plan errors, so the caller
                // can tell a response that could not be shown from a plan that could not be made.
                listener.onFailure(e);
            }
        },
            e -> listener.onResponse((T) ("Could not plan over [" + parameters.get(INDEX_PARAM)
                    + "]: " + e.getMessage()))));
    }

    /**
     * Turn the tool arguments into a {@link PlanRequest}. Each argument arrives as text and
     * is parsed back as JSON where it can be, so the plan sees numbers, booleans and
     * structures with their own types.
     */
    PlanRequest request(final Map<String, String> parameters) {
        // The index travels apart from the body, so it is not in PLAN_PARAMS and is never
        // JSON-parsed; it is only trimmed.
        String index = parameters.get(INDEX_PARAM);
        // run does not call validate, so the index is checked here; it is the only argument
        // checked, and the rest are left to the plan action.
        if (index == null || index.isBlank()) {
            throw new IllegalArgumentException("[" + INDEX_PARAM + "] naming the network index is required");
        }
        // Insertion order follows PLAN_PARAMS, not the order of the incoming map, so the body's
        // key order is the same from call to call.
        Map<String, Object> body = new LinkedHashMap<>();
        // Keys outside PLAN_PARAMS, including index itself, never reach the body; any argument the
        // list does not name is dropped without notice.
        for (String p : PLAN_PARAMS) {
            String raw = parameters.get(p);
            // The literal text null is treated like a missing argument, so a model that sends JSON
            // null for an optional field leaves it unset instead of sending a null value.
            if (raw == null || raw.isBlank() || raw.equals("null")) {
                continue;
            }
            // Each value is typed by value: for example, stops given as [{"node":5}] becomes a
            // list holding one map, and return_to_origin given as true becomes a Boolean.
            body.put(p, value(raw));
        }
        // Surrounding spaces in the index name are removed, so " roads " is sent as roads.
        return new PlanRequest(index.trim(), body);
    }

    /**
     * Parse one argument value as JSON so numbers, booleans and structures keep their
     * types; anything that is not JSON stays a string (a doc id, a time like
     * {@code 09:00}).
     */
    static Object value(final String raw) {
        // Trimming first means " 42 " parses as a number, and a value that is not JSON is returned
        // without its outer spaces.
        String s = raw.trim();
        // Wrapping the text as the value of a one-field object lets a bare scalar such as 42 or
        // true go through the same map parser as an object or array; try-with-resources closes the
        // parser whichever way the method leaves.
        try (XContentParser p = MediaTypeRegistry.JSON.xContent().createParser(
            NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, "{\"v\":" + s + "}")) {
            // The ordered map keeps the parsed object's key order, so the wrapper's single key is
            // looked up by name below.
            Map<String, Object> m = p.mapOrdered();
            // The single-key check rejects text that closes the wrapper early: 1,"w":2 wraps to
            // {"v":1,"w":2}, which parses to two keys, so the raw text is kept as a string instead
            // of yielding its first number.
            if (m.size() == 1 && m.containsKey("v")) {
                // A quoted JSON string comes back without its quotes, so "abc" written with quotes
                // and abc written without them both end up as abc.
                return m.get("v");
            }
            // Any other parsed shape falls back to the trimmed text rather than to a partial
            // value.
            return s;
        } catch (IOException | RuntimeException e) {
            // Parse errors are the expected path for plain text: 09:00 wraps to {"v":09:00}, which
            // is not JSON, so 09:00 is returned as a string, and a document id behaves the same
            // way.
            return s;
        }
    }

    /**
     * Render the plan as prose, followed by the plan's JSON behind {@link #PLAN_PREFIX}.
     */
    String describe(final PlanResponse response) throws IOException {
        // The plan map is read for the prose and also serialised whole at the end, whatever the
        // status.
        Map<String, Object> plan = response.plan();
        StringBuilder sb = new StringBuilder();

        // Totals are read only in the feasible branch; for an infeasible plan they are never
        // touched.
        Map<String, Object> totals = response.totals();
        // The literal is on the left, so a null status counts as feasible and takes the second
        // branch instead of throwing.
        if ("infeasible".equals(response.status())) {
            // The reason and detail come from the plan map, not from totals; a missing key prints
            // as null.
            sb.append("No plan is possible (").append(plan.get("reason")).append("): ")
                    .append(plan.get("reason_detail")).append(".\n");
        } else {
            // Legs are printed in the order the response lists them.
            List<Map<String, Object>> legs = response.legs();
            // planned must be a Number; a missing value throws here and reaches onFailure through
            // run.
            long planned = ((Number) totals.get("planned")).longValue();
            // The total is planned plus unplanned, so 4 planned and 2 unplanned give "Planned 4 of
            // 6 stops". Mode and method come from the plan's order object, and Locale.ROOT keeps
            // number formatting independent of the server's locale.
            sb.append(String.format(Locale.ROOT, "Planned %d of %d stops (%s order, %s), "
                            + "starting %s and finishing %s.%n", planned,
                    planned + ((Number) totals.get("unplanned")).longValue(),
                    ((Map<String, Object>) plan.get("order")).get("mode"),
                    ((Map<String, Object>) plan.get("order")).get("method"),
                    plan.get("start"), totals.get("finish")));

            // Counts only stop legs; an end leg never takes a number.
            int n = 1;
            for (Map<String, Object> leg : legs) {
                // A missing or non-boolean end field counts as false rather than failing.
                if (Boolean.TRUE.equals(leg.get("end"))) {
                    // The end leg reports only an arrival, with no wait or leave time.
                    sb.append(String.format(Locale.ROOT, "Then to the end, arriving %s.%n", leg.get("arrive")));
                    // Skipping the rest of the loop also skips n++, so the stop numbering stays
                    // consecutive.
                    continue;
                }
                // Numbers start at 1 and increase after use, so three stop legs print as 1., 2.
                // and 3.
                sb.append(n++).append(". ").append(leg.get("stop"));
                // The label is optional; without it the line shows only the stop id.
                if (leg.get("label") != null) {
                    sb.append(" (").append(leg.get("label")).append(')');
                }
                sb.append(": arrive ").append(leg.get("arrive"));
                // wait_seconds must be a Number on every stop leg; a missing value throws and ends
                // up in onFailure.
                long wait = ((Number) leg.get("wait_seconds")).longValue();
                // Zero-second waits are left out, so only a leg with a real wait mentions
                // wait_for.
                if (wait > 0) {
                    sb.append(", wait ").append(minutes(wait)).append(" for the ").append(leg.get("wait_for"));
                }
                // arrive and leave are printed exactly as the response gives them, without
                // reformatting.
                sb.append(", leave ").append(leg.get("leave")).append(".\n");
            }
            // cost is printed as given, while travel and wait seconds go through minutes. The unit
            // is named by the profile's weight_field, because cost is in that field's units rather
            // than in seconds.
            sb.append(String.format(Locale.ROOT, "Network cost %s in the units of [%s]; "
                            + "%s travelling, %s waiting.%n",
                    totals.get("cost"),
                    ((Map<String, Object>) plan.get("profile")).get("weight_field"),
                    minutes(((Number) totals.get("travel_seconds")).longValue()),
                    minutes(((Number) totals.get("wait_seconds")).longValue())));
        }
        // Unplanned stops are listed only for a feasible plan; an infeasible one has already been
        // explained by a single reason above.
        if (!"infeasible".equals(response.status())) {
            // unplanned must not be null here; each entry prints its stop, reason code and detail,
            // e.g. "Not planned: b (closed) ...".
            for (Map<String, Object> u : response.unplanned()) {
                sb.append("Not planned: ").append(u.get("stop")).append(" (").append(u.get("reason"))
                        .append(") ").append(u.get("detail")).append(".\n");
            }
        }

        // The JSON always follows the prose and nothing is written after it, so a caller can split
        // the answer at PLAN_PREFIX and parse the rest as the plan.
        sb.append(PLAN_PREFIX).append(XContentFactory.jsonBuilder().map(plan).toString());
        // The answer ends with the JSON itself, with no trailing newline.
        return sb.toString();
    }

    /**
     * Rounds to the nearest whole minute before formatting: 90 s is 1.5 min and prints as 2 min,
     * while 29 s prints as 0 min.
     */
    private static String minutes(long seconds) {
        long m = Math.round(seconds / 60.0);
        // Below an hour the result has no hour part, e.g. 59 min.
        if (m < 60) {
            return m + " min";
        }
        // Minutes are zero-padded to two digits: 3725 s rounds to 62 min and prints as 1 h 02 min.
        return String.format(Locale.ROOT, "%d h %02d min", m / 60, m % 60);
    }

    /**
     * Builds tools that all use the client given to init. It is a singleton, so every caller of
     * getInstance configures and uses the same client.
     */
    public static class Factory implements Tool.Factory<PlanTool> {

        /**
         * Created lazily by getInstance and never reset.
         */
        private static Factory INSTANCE;
        /**
         * Null until init is called; tools created before then hold null and report isConfigured
         * as false.
         */
        private Client client;

        /**
         * The first check skips the lock once the instance exists; the second, inside the lock,
         * stops two first callers from each creating an instance.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // Locks on the outer class object, which any other code synchronising on
            // PlanTool.class also shares.
            synchronized (PlanTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Changes the client only for tools created afterwards; earlier tools keep the client they
         * were built with, since each one stores it at construction.
         */
        public void init(final Client client) {
            this.client = client;
        }

        @Override
        public PlanTool create(Map<String, Object> map) {
            // The map argument is ignored, so every tool starts with the default name and
            // description and no attributes, whatever configuration is passed.
            return new PlanTool(this.client);
        }

        @Override
        public String getDefaultDescription() {
            // The factory's default matches what a new tool reports until setDescription is called.
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public String getDefaultType() {
            // The same value the tool's getType returns, so the factory and its tools report one
            // type.
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            // The same value the tool's getVersion returns.
            return VERSION;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            // A fresh map on every call, so a caller can change the result without affecting later
            // calls.
            Map<String, Object> map = new LinkedHashMap<>();
            // A JSON Schema for the model's arguments. Its required list matches the keys validate
            // checks, and its top-level properties are index plus the PLAN_PARAMS names, with
            // additionalProperties false. In the text block, \\" yields \" so the JSON strings
            // keep their escaped quotes.
            map.put("input_schema", """
            {
              "type": "object",
              "properties": {
                "index": {
                  "type": "string",
                  "description": "The network index: one document per directed edge, with a graph_edge field and one numeric cost field per movement profile."
                },
                "network": {
                  "type": "object",
                  "description": "Which fields describe the network. Optional when the index declares them in its mapping under _meta.plan.",
                  "properties": {
                    "field": {
                      "type": "string",
                      "description": "The graph_edge field."
                    },
                    "node_field": {
                      "type": "string",
                      "description": "The numeric field holding the node each edge document starts at; needed to snap points and draw geometry."
                    },
                    "location_field": {
                      "type": "string",
                      "description": "The geo_point field holding that node's position."
                    },
                    "max_snap_metres": {
                      "type": "number",
                      "minimum": 0,
                      "default": 1000,
                      "description": "How far a point may be from its nearest node."
                    }
                  },
                  "additionalProperties": false
                },
                "profile": {
                  "type": [
                    "string",
                    "object"
                  ],
                  "description": "The movement profile: the name of one defined in profiles or declared by the index under _meta.plan.profiles (e.g. walking, step-free, heavy vehicle), or an inline object.",
                  "properties": {
                    "name": {
                      "type": "string",
                      "description": "A name for the response; alone, it selects a named profile."
                    },
                    "weight_field": {
                      "type": "string",
                      "description": "The numeric edge field holding this mover's cost. An edge with no value, or a cost of impassable_at or more, cannot be used."
                    },
                    "seconds_per_unit": {
                      "type": "number",
                      "exclusiveMinimum": 0,
                      "default": 1,
                      "description": "Elapsed seconds per unit of edge cost: 1 when the cost is seconds, 1/speed when it is metres."
                    },
                    "impassable_at": {
                      "type": "integer",
                      "minimum": 1,
                      "default": 10000000,
                      "description": "A route costing this much or more counts as no route for this profile."
                    }
                  }
                },
                "profiles": {
                  "type": "object",
                  "additionalProperties": {
                    "type": "object",
                    "properties": {
                      "name": {
                        "type": "string",
                        "description": "A name for the response; alone, it selects a named profile."
                      },
                      "weight_field": {
                        "type": "string",
                        "description": "The numeric edge field holding this mover's cost. An edge with no value, or a cost of impassable_at or more, cannot be used."
                      },
                      "seconds_per_unit": {
                        "type": "number",
                        "exclusiveMinimum": 0,
                        "default": 1,
                        "description": "Elapsed seconds per unit of edge cost: 1 when the cost is seconds, 1/speed when it is metres."
                      },
                      "impassable_at": {
                        "type": "integer",
                        "minimum": 1,
                        "default": 10000000,
                        "description": "A route costing this much or more counts as no route for this profile."
                      }
                    },
                    "additionalProperties": false
                  },
                  "description": "Named profiles this request defines, selectable by name in profile."
                },
                "weight_field": {
                  "type": "string",
                  "description": "Shorthand for profile {\\"weight_field\\": ...} with cost in seconds."
                },
                "origin": {
                  "type": "object",
                  "description": "Where the plan starts. Give exactly one of node, point or doc.",
                  "properties": {
                    "node": {
                      "type": "integer",
                      "description": "A network node id."
                    },
                    "point": {
                      "type": [
                        "object",
                        "array",
                        "string"
                      ],
                      "description": "A position: {\\"lat\\": 32.7, \\"lon\\": -117.1}, [lon, lat] as GeoJSON orders it, or \\"lat,lon\\". Snapped to the nearest network node.",
                      "properties": {
                        "lat": {
                          "type": "number",
                          "minimum": -90,
                          "maximum": 90
                        },
                        "lon": {
                          "type": "number",
                          "minimum": -180,
                          "maximum": 180
                        }
                      }
                    },
                    "doc": {
                      "type": "string",
                      "description": "The id of a document in stop_source.index; its node or position is used."
                    },
                    "label": {
                      "type": "string",
                      "description": "A display name."
                    }
                  },
                  "additionalProperties": false
                },
                "end": {
                  "type": "object",
                  "description": "Where the plan must finish. Omit to finish at the last stop. Give exactly one of node, point or doc.",
                  "properties": {
                    "node": {
                      "type": "integer",
                      "description": "A network node id."
                    },
                    "point": {
                      "type": [
                        "object",
                        "array",
                        "string"
                      ],
                      "description": "A position: {\\"lat\\": 32.7, \\"lon\\": -117.1}, [lon, lat] as GeoJSON orders it, or \\"lat,lon\\". Snapped to the nearest network node.",
                      "properties": {
                        "lat": {
                          "type": "number",
                          "minimum": -90,
                          "maximum": 90
                        },
                        "lon": {
                          "type": "number",
                          "minimum": -180,
                          "maximum": 180
                        }
                      }
                    },
                    "doc": {
                      "type": "string",
                      "description": "The id of a document in stop_source.index; its node or position is used."
                    },
                    "label": {
                      "type": "string",
                      "description": "A display name."
                    }
                  },
                  "additionalProperties": false
                },
                "return_to_origin": {
                  "type": "boolean",
                  "default": false,
                  "description": "Finish back at the origin."
                },
                "stops": {
                  "type": "array",
                  "minItems": 1,
                  "maxItems": 100,
                  "items": {
                    "type": "object",
                    "description": "A stop to visit. Give exactly one of node, point or doc; everything else is optional.",
                    "properties": {
                      "id": {
                        "type": "string",
                        "description": "Your name for the stop; reasons and legs refer to it. Default: the doc id, else #index."
                      },
                      "node": {
                        "type": "integer",
                        "description": "A network node id."
                      },
                      "point": {
                        "type": [
                          "object",
                          "array",
                          "string"
                        ],
                        "description": "A position: {\\"lat\\": 32.7, \\"lon\\": -117.1}, [lon, lat] as GeoJSON orders it, or \\"lat,lon\\". Snapped to the nearest network node.",
                        "properties": {
                          "lat": {
                            "type": "number",
                            "minimum": -90,
                            "maximum": 90
                          },
                          "lon": {
                            "type": "number",
                            "minimum": -180,
                            "maximum": 180
                          }
                        }
                      },
                      "doc": {
                        "type": "string",
                        "description": "A document id in stop_source.index; its node, position, hours, sessions, duration and priority are read from it."
                      },
                      "label": {
                        "type": "string",
                        "description": "A display name."
                      },
                      "duration_minutes": {
                        "type": "number",
                        "minimum": 0,
                        "description": "How long the visit (dwell, time on station) lasts. Default: a fixed session's length, else 0."
                      },
                      "duration_seconds": {
                        "type": "integer",
                        "minimum": 0,
                        "description": "The same, in seconds."
                      },
                      "window": {
                        "type": "object",
                        "description": "When the visit may start (or, with window_applies_to=visit, when it must fit). Either bound may be omitted. HH:MM-HH:MM windows may cross midnight.",
                        "properties": {
                          "start": {
                            "type": "string",
                            "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."
                          },
                          "end": {
                            "type": "string",
                            "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."
                          }
                        },
                        "additionalProperties": false
                      },
                      "windows": {
                        "type": "array",
                        "items": {
                          "type": "object",
                          "description": "When the visit may start (or, with window_applies_to=visit, when it must fit). Either bound may be omitted. HH:MM-HH:MM windows may cross midnight.",
                          "properties": {
                            "start": {
                              "type": "string",
                              "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."
                            },
                            "end": {
                              "type": "string",
                              "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."
                            }
                          },
                          "additionalProperties": false
                        },
                        "description": "Several windows; the visit may start in any of them."
                      },
                      "window_applies_to": {
                        "type": "string",
                        "enum": [
                          "start",
                          "visit"
                        ],
                        "default": "start",
                        "description": "Whether only the start, or the whole visit, must fall in a window."
                      },
                      "start_at": {
                        "type": "string",
                        "description": "A fixed start time: the plan waits for it, and the stop is missed if the plan arrives later than tolerance_seconds after it. A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."
                      },
                      "opening_hours": {
                        "type": "string",
                        "description": "When it is open, in OpenStreetMap syntax: \\"Mo-Fr 09:00-17:00; Sa 10:00-14:00\\", \\"24/7\\". The plan waits for opening; a value it cannot read constrains nothing."
                      },
                      "sessions": {
                        "type": "array",
                        "items": {
                          "type": "object",
                          "description": "A recurring fixed start: a departure, a performance, a shift, a gate slot.",
                          "properties": {
                            "days": {
                              "type": [
                                "string",
                                "array"
                              ],
                              "items": {
                                "type": "string"
                              },
                              "description": "\\"daily\\", days of the week (\\"mon,fri\\" or [\\"mon\\",\\"fri\\"]), or the name of a calendar. Default daily."
                            },
                            "dates": {
                              "type": "array",
                              "items": {
                                "type": "string",
                                "format": "date"
                              },
                              "description": "Specific dates it runs, YYYY-MM-DD."
                            },
                            "start": {
                              "type": "string",
                              "description": "Local start, HH:MM."
                            },
                            "minutes": {
                              "type": "integer",
                              "minimum": 0,
                              "description": "How long it runs."
                            }
                          },
                          "required": [
                            "start",
                            "minutes"
                          ],
                          "additionalProperties": false
                        },
                        "description": "Recurring sessions: fixed starts to join, or (sessions_are=open_periods) the periods it is open."
                      },
                      "sessions_are": {
                        "type": "string",
                        "enum": [
                          "fixed_starts",
                          "open_periods"
                        ],
                        "default": "fixed_starts"
                      },
                      "priority": {
                        "type": "integer",
                        "minimum": 0,
                        "maximum": 1000000,
                        "default": 1,
                        "description": "Its weight when not everything fits; the plan maximises total priority, then the number of stops, then finishes earliest."
                      },
                      "max_wait_minutes": {
                        "type": "number",
                        "minimum": 0,
                        "description": "The longest the plan may wait at this stop."
                      }
                    },
                    "additionalProperties": false
                  },
                  "description": "The stops: at most 25 when the order is optimised, 100 when fixed."
                },
                "stop_source": {
                  "type": "object",
                  "description": "Where stops given as doc are read from, and which fields mean what.",
                  "properties": {
                    "index": {
                      "type": "string"
                    },
                    "node_field": {
                      "type": "string"
                    },
                    "location_field": {
                      "type": "string"
                    },
                    "label_field": {
                      "type": "string"
                    },
                    "opening_hours_field": {
                      "type": "string"
                    },
                    "sessions_field": {
                      "type": "string"
                    },
                    "duration_minutes_field": {
                      "type": "string"
                    },
                    "priority_field": {
                      "type": "string"
                    },
                    "fixed_start_when": {
                      "type": "object",
                      "description": "Sessions are fixed starts when this field has one of these values, open periods otherwise.",
                      "properties": {
                        "field": {
                          "type": "string"
                        },
                        "values": {
                          "type": "array",
                          "items": {
                            "type": "string"
                          }
                        }
                      },
                      "additionalProperties": false
                    }
                  },
                  "required": [
                    "index"
                  ],
                  "additionalProperties": false
                },
                "order": {
                  "type": "string",
                  "enum": [
                    "optimize",
                    "fixed"
                  ],
                  "default": "optimize",
                  "description": "fixed: visit in the order given, skipping what does not fit. optimize: choose the subset and order that fits best (exact up to 8 stops, heuristic above)."
                },
                "start": {
                  "type": "string",
                  "description": "When the plan begins: 2026-10-07T09:00 (read in time_zone) or with an offset."
                },
                "time_zone": {
                  "type": "string",
                  "description": "The IANA time zone wall-clock times are read in, e.g. America/Los_Angeles. Default: the start's own offset, else UTC."
                },
                "budget": {
                  "type": "object",
                  "description": "Limits on the whole plan; a stop that would break one is left out as over_budget.",
                  "properties": {
                    "max_cost": {
                      "type": "integer",
                      "minimum": 0,
                      "description": "The most network cost the whole plan may use."
                    },
                    "end_by": {
                      "type": "string",
                      "description": "The latest the plan may finish. A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."
                    },
                    "max_duration_minutes": {
                      "type": "number",
                      "minimum": 0,
                      "description": "The longest the plan may take."
                    }
                  },
                  "additionalProperties": false
                },
                "tolerance_seconds": {
                  "type": "integer",
                  "minimum": 0,
                  "maximum": 3600,
                  "default": 60,
                  "description": "How late an arrival may be and still make a fixed start or a window's end."
                },
                "max_wait_minutes": {
                  "type": "number",
                  "minimum": 0,
                  "description": "The longest the plan may wait at any stop."
                },
                "calendars": {
                  "type": "object",
                  "additionalProperties": {
                    "type": "array",
                    "items": {
                      "type": "string",
                      "format": "date"
                    }
                  },
                  "description": "Named date lists sessions may name in days, e.g. {\\"match_days\\": [\\"2026-10-07\\"]}."
                },
                "include_geometry": {
                  "type": "boolean",
                  "default": true,
                  "description": "Attach each leg's route as GeoJSON."
                }
              },
              "required": [
                "index",
                "origin",
                "stops",
                "start"
              ],
              "additionalProperties": false
            }""");
            // Stored as a Boolean object under strict, next to the schema.
            map.put("strict", Boolean.FALSE);
            // Being a LinkedHashMap, the result lists input_schema before strict.
            return map;
        }
    }

}
