/* Stand-in for the host: reads field values, dates and words out of stored documents. */
package io.skylite.node;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Fields {
    private static final Pattern DATE_MATH = Pattern.compile("([+-])(\\d+)([yMwdhms])");

    private Fields() {}

    /** Every value at a dotted path, arrays flattened. */
    static List<Object> values(Map<String, Object> source, String path) {
        List<Object> out = new ArrayList<>();
        for (Object value : raw(source, path)) {
            if (value instanceof List<?> list) {
                out.addAll(list);
            } else {
                out.add(value);
            }
        }
        return out;
    }

    /** Every geometry at a dotted path: a [lon, lat] pair is one point, any other array a list of values. */
    static List<org.locationtech.jts.geom.Geometry> geometries(Map<String, Object> source, String path) {
        List<org.locationtech.jts.geom.Geometry> out = new ArrayList<>();
        for (Object value : raw(source, path)) {
            boolean pair = value instanceof List<?> l && l.size() == 2 && l.get(0) instanceof Number;
            for (Object each : value instanceof List<?> list && !pair ? list : List.of(value)) {
                org.locationtech.jts.geom.Geometry geometry = GeoValues.of(each);
                if (geometry != null) {
                    out.add(geometry);
                }
            }
        }
        return out;
    }

    /** The values at a dotted path as stored, arrays on the way down flattened. */
    private static List<Object> raw(Map<String, Object> source, String path) {
        List<Object> nodes = new ArrayList<>();
        nodes.add(source);
        for (String step : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object node : nodes) {
                for (Object each : node instanceof List<?> list ? list : List.of(node)) {
                    if (each instanceof Map<?, ?> map && map.get(step) != null) {
                        next.add(map.get(step));
                    }
                }
            }
            nodes = next;
        }
        return nodes;
    }

    /** Every string and number in the document, for matching words anywhere. */
    static List<Object> allValues(Object node) {
        List<Object> out = new ArrayList<>();
        if (node instanceof Map<?, ?> map) {
            map.values().forEach(v -> out.addAll(allValues(v)));
        } else if (node instanceof List<?> list) {
            list.forEach(v -> out.addAll(allValues(v)));
        } else if (node != null) {
            out.add(node);
        }
        return out;
    }

    /** Lower-cased words of a value. */
    static List<String> words(Object value) {
        List<String> words = new ArrayList<>();
        for (String word : String.valueOf(value).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Epoch milliseconds of a number or an ISO date, date-time or instant; null when it is none. */
    static Long epochMillis(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (!(value instanceof String text)) {
            return null;
        }
        try {
            if (text.length() == 10) {
                return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            }
            if (text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$")) {
                return ZonedDateTime.parse(text).toInstant().toEpochMilli();
            }
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * A range bound as epoch milliseconds, with date math after "||" (e.g. 2024-05-01||+1d). A
     * date-only bound that rounds up (lte, gt) means the end of that day.
     */
    static Long bound(String text, boolean roundUp) {
        String[] parts = text.split("\\|\\|", 2);
        Long base = "now".equals(parts[0]) ? Long.valueOf(System.currentTimeMillis()) : epochMillis(parts[0]);
        if (base == null) {
            return null;
        }
        ZonedDateTime time = Instant.ofEpochMilli(base).atZone(ZoneOffset.UTC);
        if (parts.length == 2) {
            Matcher m = DATE_MATH.matcher(parts[1]);
            while (m.find()) {
                long n = Long.parseLong(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
                time = switch (m.group(3)) {
                    case "y" -> time.plusYears(n);
                    case "M" -> time.plusMonths(n);
                    case "w" -> time.plusWeeks(n);
                    case "d" -> time.plusDays(n);
                    case "h" -> time.plusHours(n);
                    case "m" -> time.plusMinutes(n);
                    default -> time.plusSeconds(n);
                };
            }
        } else if (roundUp && parts[0].length() == 10) {
            time = time.plusDays(1).minusNanos(1_000_000);
        }
        return time.toInstant().toEpochMilli();
    }

    static String isoDate(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }
}
