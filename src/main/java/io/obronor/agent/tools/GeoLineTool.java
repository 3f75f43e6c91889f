/*
 * Answers an agent's request to trace movement in an index as plain text, in two asynchronous
 * steps. First GeometryFields.discover picks a geo_point field, preferring the one the agent
 * named. Then a JSON search body is built, parsed into a SearchSourceBuilder and sent. The
 * rendered aggregations are turned into one line per path saying how many points were kept out of
 * how many fixes. A missing field or a failed search comes back as an explanatory text response,
 * while a failed field lookup or request build goes to onFailure. Factory is a lazily created
 * singleton whose init must run before create, since create hands each tool the stored client and
 * registry.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Traces the path something travelled — a vessel's voyage, a vehicle's route, a
 * device's movement over time — using the {@code geo_line} aggregation.
 *
 * <p>With {@code group_by} one path is drawn per value of that field; without it
 * a single path is drawn through every matching document. Each path is reported
 * together with whether it is complete and, if not, how it was shortened.
 */
@ToolAnnotation(GeoLineTool.TYPE)
public class GeoLineTool implements Tool {

  public static final String NAME = "FindTracks";
  public static final String TYPE = "GeoLineTool";
  public static final String VERSION = "v1.0";

  public static final String INDEX_PARAM = "index";
  public static final String FIELD_PARAM = "field";
  public static final String GROUP_BY_PARAM = "group_by";
  public static final String SORT_PARAM = "sort";
  public static final String QUERY_PARAM = "query";
  public static final String SIZE_PARAM = "size";
  public static final String OVERFLOW_PARAM = "overflow";
  public static final String TRACKS_PARAM = "tracks";

  /** Tracks returned for a fleet when the agent does not say how many to want. */
  static final int DEFAULT_TRACKS = 10;
  /** Most tracks returned, whatever the agent asks for. */
  static final int MAX_TRACKS = 100;

  /**
   * Starts as each tool's description and is what Factory.getDefaultDescription returns;
   * setDescription can replace it per instance.
   */
  private static final String DEFAULT_DESCRIPTION = "Use this tool to find the path something travelled — a vessel's voyage, a vehicle's route, a device's movement over time. Give it an index and the field identifying the moving thing, and it returns one ordered path per thing, saying for each whether the path is the complete set of fixes or was shortened, and how. Use it for \"where did it go\", \"show me its route\", \"trace this\". Do not use it to find where things are now — FindFeatures does that — and do not use it to plan a route between two places, which is FindRoute: this reports a path already travelled, not one to take.";

  private String name = NAME;
  private String description = DEFAULT_DESCRIPTION;
  /**
   * Stays null until setAttributes is called, so getAttributes returns null on a fresh tool.
   */
  private Map<String, Object> attributes;

  private final Client client;
  private final NamedXContentRegistry xContentRegistry;

  /**
   * Package-private; in this file tools are only built through Factory.create, which passes
   * whatever init last stored.
   */
  GeoLineTool(final Client client, final NamedXContentRegistry xContentRegistry) {
    this.client = client;
    this.xContentRegistry = xContentRegistry;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public String getVersion() {
    return VERSION;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return this.description;
  }

  @Override
  public void setDescription(final String description) {
    this.description = description;
  }

  @Override
  public Map<String, Object> getAttributes() {
    return this.attributes;
  }

  @Override
  public void setAttributes(final Map<String, Object> attributes) {
    this.attributes = attributes;
  }

  /**
   * Only a non-blank index is required; run reads the map without its own checks, so a null map or
   * missing index should be stopped here first.
   */
  @Override
  public boolean validate(final Map<String, String> parameters) {
    // The field is not required: it is discovered from the mapping when absent.
    return parameters != null
        && parameters.get(INDEX_PARAM) != null
        && !parameters.get(INDEX_PARAM).isBlank();
  }

  /**
   * Every response delivered is a String, cast to the caller's T without checking, so callers
   * should expect text whatever T they declare.
   */
  @Override
  public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
    final String index = parameters.get(INDEX_PARAM);

    GeometryFields.discover(
        client,
        index,
        parameters.get(FIELD_PARAM),
        GeometryFields.POINT_TYPES,
        ActionListener.wrap(
            field -> {
              // Answered as text rather than as a failure, so the agent learns why no track
              // exists; the return keeps the search from being built with a null field.
              if (field == null) {
                listener.onResponse(
                    (T)
                        ("No geo_point field found in ["
                            + index
                            + "], so it holds nothing whose "
                            + "movement can be traced. A track needs positions in sequence, which a shape field cannot provide."));
                return;
              }

              final SearchRequest search;
              // Parsing the built body can throw, and that is reported through onFailure; the
              // return keeps client.search from running without a request.
              try {
                search = search(index, field, parameters);
              } catch (final Exception e) {
                listener.onFailure(e);
                return;
              }

              // A search failure becomes a readable response carrying its message, whereas a
              // field-lookup failure goes to the outer listener::onFailure.
              client.search(
                  search,
                  ActionListener.wrap(
                      response -> {
                        // Errors while rendering or describing the response are caught so the
                        // caller's listener gets them directly as failures.
                        try {
                          listener.onResponse(
                              (T) describe(rendered(response), index, field, parameters));
                        } catch (final Exception e) {
                          listener.onFailure(e);
                        }
                      },
                      failure ->
                          listener.onResponse(
                              (T)
                                  ("Could not trace movement in ["
                                      + index
                                      + "] on field ["
                                      + field.name()
                                      + "]: "
                                      + failure.getMessage()))));
            },
            listener::onFailure));
  }

  /**
   * The body is written as a JSON string by body() and parsed back into a SearchSourceBuilder
   * using the injected registry, so the request matches exactly what body() produced.
   */
  SearchRequest search(final String index, final GeometryFields.Field field, final Map<String, String> parameters)
      throws Exception {
    final SearchSourceBuilder source = new SearchSourceBuilder();
    try (XContentParser parser =
        MediaTypeRegistry.JSON
            .xContent()
            .createParser(xContentRegistry, LoggingDeprecationHandler.INSTANCE, body(field, parameters))) {
      source.parseXContent(parser);
    }
    return new SearchRequest(new String[] {index}).indicesOptions(IndicesOptions.lenientExpandOpen()).source(source);
  }

  /**
   * Without {@code group_by}, one path is drawn through every matching document;
   * with it, one path is drawn per value of that field.
   */
  String body(final GeometryFields.Field field, final Map<String, String> parameters) throws Exception {
    // trimmed turns a blank group_by into null, so "" and "  " both select the single-path layout.
    final String groupBy = trimmed(parameters.get(GROUP_BY_PARAM));

    final XContentBuilder body = XContentFactory.jsonBuilder();
    body.startObject();
    // size 0 returns no hits, only aggregations; track_total_hits asks for an exact total instead
    // of a capped count.
    body.field("size", 0);
    body.field("track_total_hits", true);

    final String query = trimmed(parameters.get(QUERY_PARAM));
    body.startObject("query");
    // No phrase means match_all; a phrase such as " status:active " becomes a query_string for
    // "status:active".
    if (query == null) {
      body.startObject("match_all").endObject();
    } else {
      body.startObject("query_string").field("query", query).endObject();
    }
    body.endObject();

    body.startObject("aggs");
    // The aggregation names "tracks" and "path" are the keys describe looks up, so they must
    // change together. With group_by "vessel_id" and tracks "5" the shape is
    // aggs.tracks.terms{field vessel_id, size 5}.aggs.path.geo_line; without group_by it is
    // aggs.path.geo_line.
    if (groupBy != null) {
      body.startObject("tracks");
      body.startObject("terms").field("field", groupBy).field("size", tracks(parameters)).endObject();
      body.startObject("aggs");
      line(body, field, parameters);
      body.endObject();
      body.endObject();
    } else {
      line(body, field, parameters);
    }
    body.endObject();
    body.endObject();
    return body.toString();
  }

  /**
   * Writes the geo_line aggregation named "path". sort, size and overflow are added only when
   * given, so otherwise the server's own defaults apply.
   */
  private void line(final XContentBuilder body, final GeometryFields.Field field,
                    final Map<String, String> parameters) throws Exception {
    body.startObject("path").startObject("geo_line");
    body.startObject("point").field("field", field.name()).endObject();

    final String sort = trimmed(parameters.get(SORT_PARAM));
    if (sort != null) {
      body.startObject("sort").field("field", sort).endObject();
    }
    // A non-numeric size such as "lots" parses to null and is simply left out; any integer, even
    // zero or negative, is passed on unchanged.
    final Integer size = integer(parameters.get(SIZE_PARAM));
    if (size != null) {
      body.field("size", size);
    }
    final String overflow = trimmed(parameters.get(OVERFLOW_PARAM));
    // The overflow text goes on as given, and truncates() reads the same parameter later to word
    // each path.
    if (overflow != null) {
      body.field("overflow", overflow);
    }
    body.endObject().endObject();
  }

  /**
   * Says for each path whether it is the whole of it and, when it is not, how
   * many fixes it holds out of how many and how it was shortened.
   */
  @SuppressWarnings("unchecked")
  String describe(
      final Map<String, Object> aggregations,
      final String index,
      final GeometryFields.Field field,
      final Map<String, String> parameters) {
    // rendered() returns null when the response carried no aggregations at all.
    if (aggregations == null) {
      return "No movement could be traced in [" + index + "] on field [" + field.name() + "].";
    }

    final String groupBy = trimmed(parameters.get(GROUP_BY_PARAM));
    final StringBuilder answer = new StringBuilder();

    // Without grouping the geo_line result sits directly under "path"; a missing or non-map value
    // gives the same no-movement answer as missing aggregations.
    if (groupBy == null) {
      final Map<String, Object> path =
          aggregations.get("path") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
      if (path == null) {
        return "No movement could be traced in [" + index + "] on field [" + field.name() + "].";
      }
      // The warning precedes the path because a line drawn through every document joins fixes from
      // all moving things in the index.
      answer
          .append("One path was drawn through EVERY document in [")
          .append(index)
          .append("], in order. This is only a real route if the index holds a single moving thing;")
          .append(" otherwise it jumps between them. Name the field identifying the thing to get one path each.\n\n");
      // A null key makes describeTrack label the line "the path".
      answer.append(describeTrack(path, null, truncates(parameters)));
      return answer.toString();
    }

    // A missing "tracks" entry or a non-list "buckets" value falls back to an empty list, which
    // gives the nothing-to-trace answer below.
    final Map<String, Object> tracks =
        aggregations.get("tracks") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    final List<Map<String, Object>> buckets =
        tracks != null && tracks.get("buckets") instanceof List<?> list
            ? (List<Map<String, Object>>) list
            : List.of();

    if (buckets.isEmpty()) {
      return "Nothing in [" + index + "] has a path to trace on field [" + field.name() + "].";
    }

    // Example: one bucket with group_by "vessel_id" on index "ais" reads "1 path was traced in
    // [ais], one per vessel_id."
    answer
        .append(buckets.size())
        .append(buckets.size() == 1 ? " path was traced in [" : " paths were traced in [")
        .append(index)
        .append("], one per ")
        .append(groupBy)
        .append(".\n");

    // Only the top terms are returned; say when documents belong to things left out.
    final Object others = tracks.get("sum_other_doc_count");
    // Example: five buckets shown and sum_other_doc_count 250 adds "250 further documents belong
    // to things NOT listed here."; zero or a non-number adds nothing.
    if (others instanceof Number n && n.longValue() > 0) {
      answer
          .append("These are the most active only — ")
          .append(n.longValue())
          .append(" further documents belong to things NOT listed here.\n");
    }
    // The blank line separates the header from the per-track lines.
    answer.append('\n');

    // Buckets are described in the order the response lists them; String.valueOf turns a null key
    // into the text "null".
    for (final Map<String, Object> bucket : buckets) {
      answer.append(describeTrack(
          bucket.get("path") instanceof Map<?, ?> m ? (Map<String, Object>) m : null,
          String.valueOf(bucket.get("key")),
          truncates(parameters)));
    }
    return answer.toString();
  }

  /** Comparing what was kept against what was counted is what makes the loss legible. */
  @SuppressWarnings("unchecked")
  private String describeTrack(
      final Map<String, Object> path, final String key, final boolean truncated) {
    // A bucket with no path map still gets a line, so the number of lines matches the number of
    // buckets.
    if (path == null) {
      return "- " + (key == null ? "the path" : key) + ": no path.\n";
    }

    // Missing properties or geometry fall back to empty maps, so the line still renders with 0
    // points.
    final Map<String, Object> properties =
        path.get("properties") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    final Map<String, Object> geometry =
        path.get("geometry") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();

    final StringBuilder line = new StringBuilder("- ").append(key == null ? "the path" : key);

    final Object coordinates = geometry.get("coordinates");
    // kept counts the coordinate entries actually returned; total is the reported count, falling
    // back to kept when count is absent or not a number.
    final int kept = coordinates instanceof List<?> list ? list.size() : 0;
    final Object count = properties.get("count");
    final long total = count instanceof Number n ? n.longValue() : kept;

    line.append(": ").append(kept).append(kept == 1 ? " point" : " points");

    // Only a real Boolean true counts as complete. Example: 500 coordinates, count 2000, complete
    // false, overflow "truncate" gives "- A: 500 points out of 2000 fixes — TRUNCATED: ...".
    if (Boolean.TRUE.equals(properties.get("complete"))) {
      line.append(", the complete set of ").append(total).append(" fixes");
    } else {
      line.append(" out of ").append(total).append(" fixes");
      // Any overflow other than "truncate", including none at all, is described as simplification.
      if (truncated) {
        line.append(" — TRUNCATED: the path shown stops where the budget ran out, NOT where the thing stopped");
      } else {
        line.append(" — simplified: it starts and ends where the data does, with interior detail dropped");
      }
    }

    line.append(".\n");
    return line.toString();
  }

  /**
   * Returning null here is what makes describe answer that no movement could be traced; otherwise
   * Aggregations.rendered supplies the map describe reads.
   */
  private static Map<String, Object> rendered(final SearchResponse response) throws Exception {
    if (response.getAggregations() == null) {
      return null;
    }
    return Aggregations.rendered(response);
  }

  // Whether overflow keeps one end of the path rather than its whole span.
  static boolean truncates(final Map<String, String> parameters) {
    // Trimmed and case-insensitive, so " TRUNCATE " counts while "truncated" does not.
    final String overflow = trimmed(parameters.get(OVERFLOW_PARAM));
    return overflow != null && overflow.equalsIgnoreCase("truncate");
  }

  // Clamps rather than rejects: a bad number should not cost the agent its query.
  private static int tracks(final Map<String, String> parameters) {
    // tracks matters only with group_by, since body() calls this method only in the grouped
    // branch.
    final Integer requested = integer(parameters.get(TRACKS_PARAM));
    if (requested == null) {
      return DEFAULT_TRACKS;
    }
    // Examples: "500" becomes 100, "0" or "-3" becomes 1, and "ten" or an absent value gives
    // DEFAULT_TRACKS of 10.
    return Math.max(1, Math.min(MAX_TRACKS, requested));
  }

  private static String trimmed(final String raw) {
    // Callers rely on null meaning absent; surrounding whitespace is stripped from anything kept.
    return (raw == null || raw.isBlank()) ? null : raw.trim();
  }

  private static Integer integer(final String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    try {
      // A value that is not a whole number or is beyond int range, such as "12.5" or
      // "99999999999", yields null instead of an exception.
      return Integer.valueOf(raw.trim());
    } catch (final NumberFormatException ignored) {
      return null;
    }
  }

  /** Factory for the GeoLineTool. */
  public static class Factory implements Tool.Factory<GeoLineTool> {

    private Client client;
    private NamedXContentRegistry xContentRegistry;

    /**
     * Shared by every caller of getInstance; it is created on first request, under a lock on
     * GeoLineTool.class so concurrent first calls yield one Factory.
     */
    private static Factory INSTANCE;

    public static Factory getInstance() {
      if (INSTANCE != null) {
        return INSTANCE;
      }

      synchronized (GeoLineTool.class) {
        if (INSTANCE == null) {
          INSTANCE = new Factory();
        }
        return INSTANCE;
      }
    }

    /**
     * Sets what every later create hands to new tools; tools made before this call keep whatever
     * client and registry they were given.
     */
    public void init(final Client client, final NamedXContentRegistry xContentRegistry) {
      this.client = client;
      this.xContentRegistry = xContentRegistry;
    }

    @Override
    public GeoLineTool create(final Map<String, Object> params) {
      return new GeoLineTool(client, xContentRegistry);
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
      // LinkedHashMap keeps the properties in insertion order when the schema is read or
      // serialized.
      final Map<String, Object> properties = new LinkedHashMap<>();
      properties.put(INDEX_PARAM, Map.of("type", "string", "description", "the index holding the fixes"));
      properties.put(GROUP_BY_PARAM, Map.of("type", "string", "description", "the field identifying the moving thing"));
      properties.put(FIELD_PARAM, Map.of("type", "string", "description", "the geo_point field, if known; discovered otherwise"));
      properties.put(SORT_PARAM, Map.of("type", "string", "description", "the field ordering the fixes, usually a timestamp"));
      properties.put(QUERY_PARAM, Map.of("type", "string", "description", "a search phrase to narrow which fixes are used"));
      properties.put(SIZE_PARAM, Map.of("type", "string", "description", "the most points to keep per track"));
      properties.put(OVERFLOW_PARAM, Map.of("type", "string", "description", "past the budget: simplify to keep the extent, or truncate to keep one end"));
      properties.put(TRACKS_PARAM, Map.of("type", "string", "description", "how many tracks to return, at most " + MAX_TRACKS));

      final Map<String, Object> schema = new LinkedHashMap<>();
      // Only index is required, matching validate; every parameter, numeric ones included, is
      // typed string because run reads a map of strings.
      schema.put("input_schema", Map.of("type", "object", "properties", properties, "required", List.of(INDEX_PARAM)));
      schema.put("strict", false);
      return schema;
    }
  }
}
