package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.fieldcaps.FieldCapabilities;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesRequest;
import io.skylite.core.action.fieldcaps.FieldCapabilitiesResponse;
import io.skylite.core.client.Client;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves which geometry field a tool should aggregate over when the agent did
 * not say, looking only at fields mapped with a type the caller accepts.
 */
final class GeometryFields {
  private GeometryFields() {
  }

  /** Point fields only. */
  static final List<String> POINT_TYPES = List.of("geo_point");

  /** Shape and point fields. */
  static final List<String> GEOMETRY_TYPES = List.of("geo_shape", "geo_point");

  /** A geo field and its mapped type. */
  record Field(String name, String type) {
    /**
     * True for any mapped type with the "geo_" prefix, not just the two listed here.
     */
    boolean geographic() {
      return type.startsWith("geo_");
    }
  }

  /**
   * Discovers the geometry field to use.
   *
   * <p>{@code types} lists the mapped types the caller's aggregation will take.
   * The {@code preferred} field is used when it has one of them; otherwise the
   * first qualifying field in name order is.
   *
   * <p>Completes with null when nothing acceptable is mapped.
   */
  static void discover(
      final Client client,
      final String index,
      final String preferred,
      final List<String> types,
      final ActionListener<Field> listener) {
    final FieldCapabilitiesRequest request = new FieldCapabilitiesRequest();
    request.indices(new String[]{index});
    // All fields are fetched and filtered by type locally.
    request.fields(new String[]{"*"});

    client.fieldCaps(
        request,
        ActionListener.wrap(
            response -> {
              // TreeMap, not the response's own map: when several fields qualify,
              // the one discovered must be the same one every time.
              final Map<String, Map<String, FieldCapabilities>> fields =
                  new TreeMap<>(response.get());

              Field found = null;
              // Fields are visited in name order, and types in the caller's list order. A field
              // mapped differently across indices takes the earlier-listed type, e.g. geo_shape
              // before geo_point.
              for (final Map.Entry<String, Map<String, FieldCapabilities>> field : fields.entrySet()) {
                for (final String type : types) {
                  if (!field.getValue().containsKey(type)) {
                    continue;
                  }
                  // The preferred field returns at once on its first acceptable type. If it has
                  // none, it is silently replaced by the first qualifying field.
                  if (preferred != null && preferred.equals(field.getKey())) {
                    listener.onResponse(new Field(field.getKey(), type));
                    return;
                  }
                  // The first qualifying field is kept; later ones never overwrite it.
                  if (found == null) {
                    found = new Field(field.getKey(), type);
                  }
                }
              }

              // Null when no field had an acceptable type.
              listener.onResponse(found);
            },
            listener::onFailure));
  }
}
