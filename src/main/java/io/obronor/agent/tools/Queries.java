package io.obronor.agent.tools;

import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * Shared query construction for the geographic aggregation tools, which scope
 * an aggregation by a search phrase, an area, or both.
 */
final class Queries {
  private Queries() {
  }

  /**
   * Writes the query an aggregation is computed under: {@code match_all} with
   * neither phrase nor area, a {@code query_string} for a phrase, a
   * {@code geo_shape} intersection for an area, or both combined in a
   * {@code bool}. The area is ignored when there is no field to test it on.
   */
  static void scope(final XContentBuilder body, final String query, final GeometryFields.Field field,
                    final String area) throws IOException {
    // Blank counts as absent. An area needs a field to be tested against.
    final boolean hasQuery = query != null && !query.isBlank();
    final boolean hasArea = area != null && !area.isBlank() && field != null;

    if (!hasQuery && !hasArea) {
      body.startObject("match_all").endObject();
      return;
    }
    if (hasQuery && !hasArea) {
      phrase(body, query);
      return;
    }
    // Reached only with an area and no phrase.
    if (!hasQuery) {
      within(body, field, area);
      return;
    }

    // A filter element narrows without relevance scoring, which is what an area
    // refinement wants from a phrase that is real but merely accompanying it.
    body.startObject("bool");
    body.startArray("must").startObject();
    phrase(body, query);
    body.endObject().endArray();
    body.startArray("filter").startObject();
    within(body, field, area);
    body.endObject().endArray();
    body.endObject();
  }

  private static void phrase(final XContentBuilder body, final String query) throws IOException {
    body.startObject("query_string").field("query", query).endObject();
  }

  private static void within(final XContentBuilder body, final GeometryFields.Field field, final String area)
      throws IOException {
    body.startObject("geo_shape");
    // The field name is the key geo_shape tests the area against.
    body.startObject(field.name());
    // The area is passed on as given, only trimmed. "intersects" keeps any document whose geometry
    // overlaps it at all.
    body.field("shape", area.trim());
    body.field("relation", "intersects");
    body.endObject();
    body.endObject();
  }
}
