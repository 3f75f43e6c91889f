/* Stand-in for the host: reads stored geometry values and writes GeoJSON, handing on to JTS. */
package io.skylite.node;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeoValues {
    static final GeometryFactory FACTORY = new GeometryFactory();

    private GeoValues() {}

    /**
     * A geometry from a stored value: {"lat": .., "lon": ..}, "lat,lon", [lon, lat], or WKT text.
     * Null when the value is none of these.
     */
    static Geometry of(Object value) {
        if (value instanceof Map<?, ?> map && map.get("lat") instanceof Number lat && map.get("lon") instanceof Number lon) {
            return point(lon.doubleValue(), lat.doubleValue());
        }
        if (value instanceof List<?> list && list.size() == 2 && list.get(0) instanceof Number lon
            && list.get(1) instanceof Number lat) {
            return point(lon.doubleValue(), lat.doubleValue());
        }
        if (value instanceof String text) {
            String[] parts = text.split(",");
            if (parts.length == 2) {
                try {
                    return point(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()));
                } catch (NumberFormatException e) {
                    // Not "lat,lon": read as WKT below.
                }
            }
            try {
                return new WKTReader(FACTORY).read(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Cannot read [" + text + "] as a geometry: " + e.getMessage());
            }
        }
        return null;
    }

    static Geometry point(double lon, double lat) {
        return FACTORY.createPoint(new Coordinate(lon, lat));
    }

    /** The geometry as a GeoJSON geometry object. */
    static Map<String, Object> toGeoJson(Geometry geometry) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", geometry.getGeometryType());
        if (geometry.getNumGeometries() > 1 || geometry.getGeometryType().startsWith("Multi")) {
            List<Object> parts = new ArrayList<>();
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                parts.add(toGeoJson(geometry.getGeometryN(i)).get("coordinates"));
            }
            json.put("coordinates", parts);
        } else if (geometry instanceof Polygon polygon) {
            List<Object> rings = new ArrayList<>();
            rings.add(coordinates(polygon.getExteriorRing().getCoordinates()));
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                rings.add(coordinates(polygon.getInteriorRingN(i).getCoordinates()));
            }
            json.put("coordinates", rings);
        } else if (geometry.getDimension() == 0) {
            json.put("coordinates", coordinates(geometry.getCoordinates()).get(0));
        } else {
            json.put("coordinates", coordinates(geometry.getCoordinates()));
        }
        return json;
    }

    static List<List<Double>> coordinates(Coordinate[] coordinates) {
        List<List<Double>> out = new ArrayList<>();
        for (Coordinate c : coordinates) {
            out.add(List.of(c.x, c.y));
        }
        return out;
    }
}
