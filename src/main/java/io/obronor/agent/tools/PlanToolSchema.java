/*
 * Holds, as a single constant string, the JSON Schema for the plan tool's arguments. These cover a
 * network index and its field names, a movement profile chosen by name or given inline, an origin,
 * an optional end, and up to 100 stops with windows, sessions and priorities. They also cover a
 * start time, a time zone and budget limits. The class has no state or behaviour beyond that
 * constant, and the Java compiler does not check the JSON inside it, so a syntax slip shows only
 * where the string is parsed. Both class and constant are package-private, so only code in this
 * package can read the schema.
 */
package io.obronor.agent.tools;

/**
 * The JSON Schema describing the {@code plan} tool's arguments.
 */
final class PlanToolSchema {
    /**
     * Together with the final modifier, the private constructor keeps the class from being
     * instantiated or subclassed, so the schema is reached only through the class name.
     */
    private PlanToolSchema() {}

    /**
     * In this text block each \\" becomes \" in the string, which is JSON's escape for a quote
     * inside a description; a lone \" would end the JSON string early. Indentation shared by the
     * content and the closing delimiter is stripped, and the string ends with a newline. Only
     * keywords bind. The "exactly one of node, point or doc" rule and the 25-stop cap for
     * optimised order exist only in description text, and "default" values are annotations that
     * fill nothing in. A numeric exclusiveMinimum follows draft 6 and later. Where
     * additionalProperties is false, unknown keys make the object invalid.
     */
    static final String INPUT_SCHEMA =
    """
    {
      "type": "object",
      "properties": {
        "index": {"type": "string", "description": "The network index: one document per directed edge, with a graph_edge field and one numeric cost field per movement profile."},
        "network": {
          "type": "object",
          "description": "Which fields describe the network. Optional when the index declares them in its mapping under _meta.plan.",
          "properties": {
            "field": {"type": "string", "description": "The graph_edge field."},
            "node_field": {"type": "string", "description": "The numeric field holding the node each edge document starts at; needed to snap points and draw geometry."},
            "location_field": {"type": "string", "description": "The geo_point field holding that node's position."},
            "max_snap_metres": {"type": "number", "minimum": 0, "default": 1000, "description": "How far a point may be from its nearest node."}
          },
          "additionalProperties": false
        },
        "profile": {
          "type": ["string", "object"],
          "description": "The movement profile: the name of one defined in profiles or declared by the index under _meta.plan.profiles (e.g. walking, step-free, heavy vehicle), or an inline object.",
          "properties": {
            "name": {"type": "string", "description": "A name for the response; alone, it selects a named profile."},
            "weight_field": {"type": "string", "description": "The numeric edge field holding this mover's cost. An edge with no value, or a cost of impassable_at or more, cannot be used."},
            "seconds_per_unit": {"type": "number", "exclusiveMinimum": 0, "default": 1, "description": "Elapsed seconds per unit of edge cost: 1 when the cost is seconds, 1/speed when it is metres."},
            "impassable_at": {"type": "integer", "minimum": 1, "default": 10000000, "description": "A route costing this much or more counts as no route for this profile."}
          }
        },
        "profiles": {
          "type": "object",
          "additionalProperties": {
            "type": "object",
            "properties": {
              "name": {"type": "string", "description": "A name for the response; alone, it selects a named profile."},
              "weight_field": {"type": "string", "description": "The numeric edge field holding this mover's cost. An edge with no value, or a cost of impassable_at or more, cannot be used."},
              "seconds_per_unit": {"type": "number", "exclusiveMinimum": 0, "default": 1, "description": "Elapsed seconds per unit of edge cost: 1 when the cost is seconds, 1/speed when it is metres."},
              "impassable_at": {"type": "integer", "minimum": 1, "default": 10000000, "description": "A route costing this much or more counts as no route for this profile."}
            },
            "additionalProperties": false
          },
          "description": "Named profiles this request defines, selectable by name in profile."
        },
        "weight_field": {"type": "string", "description": "Shorthand for profile {\\"weight_field\\": ...} with cost in seconds."},
        "origin": {
          "type": "object",
          "description": "Where the plan starts. Give exactly one of node, point or doc.",
          "properties": {
            "node": {"type": "integer", "description": "A network node id."},
            "point": {"type": ["object", "array", "string"], "description": "A position: {\\"lat\\": 32.7, \\"lon\\": -117.1}, [lon, lat] as GeoJSON orders it, or \\"lat,lon\\". Snapped to the nearest network node.", "properties": {"lat": {"type": "number", "minimum": -90, "maximum": 90}, "lon": {"type": "number", "minimum": -180, "maximum": 180}}},
            "doc": {"type": "string", "description": "The id of a document in stop_source.index; its node or position is used."},
            "label": {"type": "string", "description": "A display name."}
          },
          "additionalProperties": false
        },
        "end": {
          "type": "object",
          "description": "Where the plan must finish. Omit to finish at the last stop. Give exactly one of node, point or doc.",
          "properties": {
            "node": {"type": "integer", "description": "A network node id."},
            "point": {"type": ["object", "array", "string"], "description": "A position: {\\"lat\\": 32.7, \\"lon\\": -117.1}, [lon, lat] as GeoJSON orders it, or \\"lat,lon\\". Snapped to the nearest network node.", "properties": {"lat": {"type": "number", "minimum": -90, "maximum": 90}, "lon": {"type": "number", "minimum": -180, "maximum": 180}}},
            "doc": {"type": "string", "description": "The id of a document in stop_source.index; its node or position is used."},
            "label": {"type": "string", "description": "A display name."}
          },
          "additionalProperties": false
        },
        "return_to_origin": {"type": "boolean", "default": false, "description": "Finish back at the origin."},
        "stops": {
          "type": "array",
          "minItems": 1,
          "maxItems": 100,
          "items": {
            "type": "object",
            "description": "A stop to visit. Give exactly one of node, point or doc; everything else is optional.",
            "properties": {
              "id": {"type": "string", "description": "Your name for the stop; reasons and legs refer to it. Default: the doc id, else #index."},
              "node": {"type": "integer", "description": "A network node id."},
              "point": {"type": ["object", "array", "string"], "description": "A position: {\\"lat\\": 32.7, \\"lon\\": -117.1}, [lon, lat] as GeoJSON orders it, or \\"lat,lon\\". Snapped to the nearest network node.", "properties": {"lat": {"type": "number", "minimum": -90, "maximum": 90}, "lon": {"type": "number", "minimum": -180, "maximum": 180}}},
              "doc": {"type": "string", "description": "A document id in stop_source.index; its node, position, hours, sessions, duration and priority are read from it."},
              "label": {"type": "string", "description": "A display name."},
              "duration_minutes": {"type": "number", "minimum": 0, "description": "How long the visit (dwell, time on station) lasts. Default: a fixed session's length, else 0."},
              "duration_seconds": {"type": "integer", "minimum": 0, "description": "The same, in seconds."},
              "window": {
                "type": "object",
                "description": "When the visit may start (or, with window_applies_to=visit, when it must fit). Either bound may be omitted. HH:MM-HH:MM windows may cross midnight.",
                "properties": {"start": {"type": "string", "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."}, "end": {"type": "string", "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."}},
                "additionalProperties": false
              },
              "windows": {"type": "array", "items": {"type": "object", "description": "When the visit may start (or, with window_applies_to=visit, when it must fit). Either bound may be omitted. HH:MM-HH:MM windows may cross midnight.", "properties": {"start": {"type": "string", "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."}, "end": {"type": "string", "description": "A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."}}, "additionalProperties": false}, "description": "Several windows; the visit may start in any of them."},
              "window_applies_to": {"type": "string", "enum": ["start", "visit"], "default": "start", "description": "Whether only the start, or the whole visit, must fall in a window."},
              "start_at": {"type": "string", "description": "A fixed start time: the plan waits for it, and the stop is missed if the plan arrives later than tolerance_seconds after it. A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."},
              "opening_hours": {"type": "string", "description": "When it is open, in OpenStreetMap syntax: \\"Mo-Fr 09:00-17:00; Sa 10:00-14:00\\", \\"24/7\\". The plan waits for opening; a value it cannot read constrains nothing."},
              "sessions": {
                "type": "array",
                "items": {
                  "type": "object",
                  "description": "A recurring fixed start: a departure, a performance, a shift, a gate slot.",
                  "properties": {
                    "days": {"type": ["string", "array"], "items": {"type": "string"}, "description": "\\"daily\\", days of the week (\\"mon,fri\\" or [\\"mon\\",\\"fri\\"]), or the name of a calendar. Default daily."},
                    "dates": {"type": "array", "items": {"type": "string", "format": "date"}, "description": "Specific dates it runs, YYYY-MM-DD."},
                    "start": {"type": "string", "description": "Local start, HH:MM."},
                    "minutes": {"type": "integer", "minimum": 0, "description": "How long it runs."}
                  },
                  "required": ["start", "minutes"],
                  "additionalProperties": false
                },
                "description": "Recurring sessions: fixed starts to join, or (sessions_are=open_periods) the periods it is open."
              },
              "sessions_are": {"type": "string", "enum": ["fixed_starts", "open_periods"], "default": "fixed_starts"},
              "priority": {"type": "integer", "minimum": 0, "maximum": 1000000, "default": 1, "description": "Its weight when not everything fits; the plan maximises total priority, then the number of stops, then finishes earliest."},
              "max_wait_minutes": {"type": "number", "minimum": 0, "description": "The longest the plan may wait at this stop."}
            },
            "additionalProperties": false
          },
          "description": "The stops: at most 25 when the order is optimised, 100 when fixed."
        },
        "stop_source": {
          "type": "object",
          "description": "Where stops given as doc are read from, and which fields mean what.",
          "properties": {
            "index": {"type": "string"},
            "node_field": {"type": "string"},
            "location_field": {"type": "string"},
            "label_field": {"type": "string"},
            "opening_hours_field": {"type": "string"},
            "sessions_field": {"type": "string"},
            "duration_minutes_field": {"type": "string"},
            "priority_field": {"type": "string"},
            "fixed_start_when": {"type": "object", "description": "Sessions are fixed starts when this field has one of these values, open periods otherwise.", "properties": {"field": {"type": "string"}, "values": {"type": "array", "items": {"type": "string"}}}, "additionalProperties": false}
          },
          "required": ["index"],
          "additionalProperties": false
        },
        "order": {"type": "string", "enum": ["optimize", "fixed"], "default": "optimize", "description": "fixed: visit in the order given, skipping what does not fit. optimize: choose the subset and order that fits best (exact up to 8 stops, heuristic above)."},
        "start": {"type": "string", "description": "When the plan begins: 2026-10-07T09:00 (read in time_zone) or with an offset."},
        "time_zone": {"type": "string", "description": "The IANA time zone wall-clock times are read in, e.g. America/Los_Angeles. Default: the start's own offset, else UTC."},
        "budget": {
          "type": "object",
          "description": "Limits on the whole plan; a stop that would break one is left out as over_budget.",
          "properties": {
            "max_cost": {"type": "integer", "minimum": 0, "description": "The most network cost the whole plan may use."},
            "end_by": {"type": "string", "description": "The latest the plan may finish. A time: HH:MM (on the plan's start date, in time_zone), a local date-time 2026-10-07T17:30 (in time_zone), or a date-time with an offset 2026-10-07T17:30:00-07:00."},
            "max_duration_minutes": {"type": "number", "minimum": 0, "description": "The longest the plan may take."}
          },
          "additionalProperties": false
        },
        "tolerance_seconds": {"type": "integer", "minimum": 0, "maximum": 3600, "default": 60, "description": "How late an arrival may be and still make a fixed start or a window's end."},
        "max_wait_minutes": {"type": "number", "minimum": 0, "description": "The longest the plan may wait at any stop."},
        "calendars": {"type": "object", "additionalProperties": {"type": "array", "items": {"type": "string", "format": "date"}}, "description": "Named date lists sessions may name in days, e.g. {\\"match_days\\": [\\"2026-10-07\\"]}."},
        "include_geometry": {"type": "boolean", "default": true, "description": "Attach each leg's route as GeoJSON."}
      },
      "required": ["index", "origin", "stops", "start"],
      "additionalProperties": false
    }
    """;
}
