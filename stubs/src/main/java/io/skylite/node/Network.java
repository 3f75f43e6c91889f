/*
 * Stand-in for the host: routing and planning over a network index, one document per directed
 * edge. The edge's graph_edge field holds {"from": <node>, "to": <node>}; its cost fields hold whole
 * numbers. Routes are shortest paths by summed cost; plans visit stops given by node.
 */
package io.skylite.node;

import io.skylite.core.geo.planning.PlanRequest;
import io.skylite.core.geo.planning.PlanResponse;
import io.skylite.core.geo.routing.RouteRequest;
import io.skylite.core.geo.routing.RouteResponse;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class Network {
    /** Orders of at most this many stops are all tried when the order is optimised. */
    private static final int MAX_TRIED = 8;

    private final Node node;

    Network(Node node) {
        this.node = node;
    }

    /** Edges by start node: {to, cost}; an edge without a whole-number cost is left out. */
    private Map<Long, List<long[]>> edges(String index, String graphField, String weightField) {
        Node.Index held = node.index(index, false);
        if (held == null) {
            throw new IllegalArgumentException("no such index [" + index + "]");
        }
        Map<Long, List<long[]>> edges = new HashMap<>();
        synchronized (node) {
            for (Map<String, Object> edge : held.documents().values()) {
                if (edge.get(graphField) instanceof Map<?, ?> ends && ends.get("from") instanceof Number from
                    && ends.get("to") instanceof Number to && edge.get(weightField) instanceof Number cost) {
                    edges.computeIfAbsent(from.longValue(), k -> new ArrayList<>()).add(new long[] {to.longValue(), cost.longValue()});
                }
            }
        }
        return edges;
    }

    /** Shortest summed cost from the start to every node reached, with each node's predecessor. */
    private static Map<Long, long[]> shortest(Map<Long, List<long[]>> edges, long start) {
        Map<Long, long[]> best = new HashMap<>();
        best.put(start, new long[] {0, start});
        PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
        queue.add(new long[] {start, 0});
        while (!queue.isEmpty()) {
            long[] at = queue.poll();
            if (at[1] > best.get(at[0])[0]) {
                continue;
            }
            for (long[] edge : edges.getOrDefault(at[0], List.of())) {
                long cost = at[1] + edge[1];
                if (!best.containsKey(edge[0]) || cost < best.get(edge[0])[0]) {
                    best.put(edge[0], new long[] {cost, at[0]});
                    queue.add(new long[] {edge[0], cost});
                }
            }
        }
        return best;
    }

    RouteResponse route(RouteRequest request) {
        Map<Long, long[]> best = shortest(edges(request.index(), request.graphField(), request.weightField()), request.from());
        if (!best.containsKey(request.to())) {
            return new RouteResponse(null, 0);
        }
        List<Long> nodes = new ArrayList<>();
        for (long at = request.to(); at != request.from(); at = best.get(at)[1]) {
            nodes.add(at);
        }
        nodes.add(request.from());
        Collections.reverse(nodes);
        return new RouteResponse(nodes, best.get(request.to())[0]);
    }

    /** A stop as the planner sees it. */
    private record Stop(String id, Object label, Long node, long seconds, ZonedDateTime opens, ZonedDateTime closes, long priority) {}

    /** One attempt at visiting stops in an order: the legs made and the stops left out. */
    private record Attempt(List<Map<String, Object>> legs, List<Map<String, Object>> unplanned, long priority,
                           ZonedDateTime finish, long cost, long travel, long waited) {}

    @SuppressWarnings("unchecked")
    PlanResponse plan(PlanRequest request) {
        Map<String, Object> body = request.body();
        Map<String, Object> profile = profile(body, request.index());
        if (profile == null) {
            return infeasible("no_profile", "no movement profile or weight_field names the edge cost to pay");
        }
        Map<String, Object> origin = body.get("origin") instanceof Map<?, ?> o ? (Map<String, Object>) o : Map.of();
        if (!(origin.get("node") instanceof Number originNode)) {
            return infeasible("origin_unplaced", "the origin must be given as a network node");
        }
        ZoneId zone;
        ZonedDateTime start;
        try {
            zone = body.get("time_zone") instanceof String z ? ZoneId.of(z) : ZoneOffset.UTC;
            start = time(String.valueOf(body.get("start")), null, zone);
        } catch (RuntimeException e) {
            return infeasible("bad_start", "the start [" + body.get("start") + "] could not be read as a time");
        }
        Map<String, Object> network = body.get("network") instanceof Map<?, ?> n ? (Map<String, Object>) n : Map.of();
        String graphField = network.get("field") instanceof String f ? f
            : node.fieldTypes(request.index()).entrySet().stream().filter(e -> "graph_edge".equals(e.getValue()))
                .map(Map.Entry::getKey).findFirst().orElse("edge");
        Map<Long, List<long[]>> edges = edges(request.index(), graphField, (String) profile.get("weight_field"));

        List<Stop> stops = new ArrayList<>();
        List<Map<String, Object>> unplaced = new ArrayList<>();
        List<Map<String, Object>> given = body.get("stops") instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
        for (int i = 0; i < given.size(); i++) {
            Map<String, Object> stop = given.get(i);
            String id = stop.get("id") != null ? String.valueOf(stop.get("id")) : stop.get("doc") != null ? String.valueOf(stop.get("doc")) : "#" + i;
            if (!(stop.get("node") instanceof Number stopNode)) {
                unplaced.add(reason(id, "unplaced", "the stand-in planner places stops by node only"));
                continue;
            }
            Map<String, Object> window = stop.get("window") instanceof Map<?, ?> w ? (Map<String, Object>) w : Map.of();
            long seconds = stop.get("duration_seconds") instanceof Number s ? s.longValue()
                : stop.get("duration_minutes") instanceof Number m ? Math.round(m.doubleValue() * 60) : 0;
            stops.add(new Stop(id, stop.get("label"), stopNode.longValue(), seconds,
                window.get("start") == null ? null : time(String.valueOf(window.get("start")), start, zone),
                window.get("end") == null ? null : time(String.valueOf(window.get("end")), start, zone),
                stop.get("priority") instanceof Number p ? p.longValue() : 1));
        }
        Long end = Boolean.TRUE.equals(body.get("return_to_origin")) ? Long.valueOf(originNode.longValue())
            : body.get("end") instanceof Map<?, ?> e && e.get("node") instanceof Number n ? Long.valueOf(n.longValue()) : null;

        Map<Long, Map<Long, long[]>> reach = new HashMap<>();
        boolean optimise = !"fixed".equals(body.get("order"));
        Attempt best = null;
        for (List<Stop> order : optimise && stops.size() <= MAX_TRIED ? orders(stops) : List.of(stops)) {
            Attempt attempt = attempt(order, originNode.longValue(), end, start, profile, body, edges, reach);
            if (best == null || attempt.priority() > best.priority()
                || attempt.priority() == best.priority() && attempt.legs().size() > best.legs().size()
                || attempt.priority() == best.priority() && attempt.legs().size() == best.legs().size()
                    && attempt.finish().isBefore(best.finish())) {
                best = attempt;
            }
        }
        List<Map<String, Object>> unplanned = new ArrayList<>(unplaced);
        unplanned.addAll(best.unplanned());

        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("planned", best.legs().stream().filter(leg -> !Boolean.TRUE.equals(leg.get("end"))).count());
        totals.put("unplanned", unplanned.size());
        totals.put("finish", best.finish().toOffsetDateTime().toString());
        totals.put("cost", best.cost());
        totals.put("travel_seconds", best.travel());
        totals.put("wait_seconds", best.waited());
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("status", unplanned.isEmpty() ? "ok" : "partial");
        plan.put("order", Map.of("mode", optimise ? "optimize" : "fixed",
            "method", !optimise ? "as given" : stops.size() <= MAX_TRIED ? "every order tried" : "as given, too many stops to try every order"));
        plan.put("start", start.toOffsetDateTime().toString());
        plan.put("profile", profile);
        plan.put("totals", totals);
        plan.put("legs", best.legs());
        plan.put("unplanned", unplanned);
        return new PlanResponse(plan);
    }

    private Attempt attempt(List<Stop> order, long origin, Long end, ZonedDateTime start, Map<String, Object> profile,
                            Map<String, Object> body, Map<Long, List<long[]>> edges, Map<Long, Map<Long, long[]>> reach) {
        double secondsPerUnit = ((Number) profile.get("seconds_per_unit")).doubleValue();
        long impassable = ((Number) profile.get("impassable_at")).longValue();
        long tolerance = body.get("tolerance_seconds") instanceof Number t ? t.longValue() : 60;
        Map<String, Object> budget = body.get("budget") instanceof Map<?, ?> b ? castMap(b) : Map.of();
        Long maxCost = budget.get("max_cost") instanceof Number m ? Long.valueOf(m.longValue()) : null;
        ZonedDateTime endBy = budget.get("end_by") == null ? null : time(String.valueOf(budget.get("end_by")), start, start.getZone());

        List<Map<String, Object>> legs = new ArrayList<>();
        List<Map<String, Object>> unplanned = new ArrayList<>();
        ZonedDateTime now = start;
        long at = origin;
        long cost = 0;
        long travel = 0;
        long waited = 0;
        long priority = 0;
        for (Stop stop : order) {
            long[] path = reach.computeIfAbsent(at, from -> shortest(edges, from)).get(stop.node());
            if (path == null || path[0] >= impassable) {
                unplanned.add(reason(stop.id(), "unreachable", "no path from node " + at + " to node " + stop.node()));
                continue;
            }
            long seconds = Math.round(path[0] * secondsPerUnit);
            ZonedDateTime arrive = now.plusSeconds(seconds);
            if (stop.closes() != null && arrive.isAfter(stop.closes().plusSeconds(tolerance))) {
                unplanned.add(reason(stop.id(), "window_missed", "it would be reached at " + arrive.toOffsetDateTime()
                    + ", after its window closes at " + stop.closes().toOffsetDateTime()));
                continue;
            }
            long wait = stop.opens() != null && stop.opens().isAfter(arrive) ? stop.opens().toEpochSecond() - arrive.toEpochSecond() : 0;
            ZonedDateTime leave = arrive.plusSeconds(wait + stop.seconds());
            if (maxCost != null && cost + path[0] > maxCost || endBy != null && leave.isAfter(endBy)) {
                unplanned.add(reason(stop.id(), "over_budget", "visiting it would break the plan's budget"));
                continue;
            }
            Map<String, Object> leg = new LinkedHashMap<>();
            leg.put("stop", stop.id());
            leg.put("label", stop.label());
            leg.put("arrive", arrive.toOffsetDateTime().toString());
            leg.put("wait_seconds", wait);
            leg.put("wait_for", "window");
            leg.put("leave", leave.toOffsetDateTime().toString());
            leg.put("cost", path[0]);
            legs.add(leg);
            now = leave;
            at = stop.node();
            cost += path[0];
            travel += seconds;
            waited += wait;
            priority += stop.priority();
        }
        if (end != null) {
            long[] path = reach.computeIfAbsent(at, from -> shortest(edges, from)).get(end);
            if (path == null || path[0] >= impassable) {
                unplanned.add(reason("end", "unreachable", "no path from node " + at + " to the end node " + end));
            } else {
                long seconds = Math.round(path[0] * secondsPerUnit);
                now = now.plusSeconds(seconds);
                cost += path[0];
                travel += seconds;
                legs.add(Map.of("end", true, "arrive", now.toOffsetDateTime().toString()));
            }
        }
        return new Attempt(legs, unplanned, priority, now, cost, travel, waited);
    }

    /** The profile: named in profiles or the index's _meta.plan.profiles, given inline, or the weight_field shorthand. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> profile(Map<String, Object> body, String index) {
        Object given = body.get("profile");
        Map<String, Object> profile = null;
        if (given instanceof Map<?, ?> inline) {
            profile = new LinkedHashMap<>((Map<String, Object>) inline);
        } else if (given instanceof String name) {
            Object defined = body.get("profiles") instanceof Map<?, ?> profiles ? profiles.get(name) : null;
            Node.Index held = node.index(index, false);
            if (defined == null && held != null && held.mappings().get("_meta") instanceof Map<?, ?> meta
                && meta.get("plan") instanceof Map<?, ?> plan && plan.get("profiles") instanceof Map<?, ?> declared) {
                defined = declared.get(name);
            }
            profile = defined instanceof Map<?, ?> d ? new LinkedHashMap<>((Map<String, Object>) d) : null;
        } else if (body.get("weight_field") instanceof String weightField) {
            profile = new LinkedHashMap<>(Map.of("weight_field", weightField));
        }
        if (profile == null || !(profile.get("weight_field") instanceof String)) {
            return null;
        }
        profile.putIfAbsent("seconds_per_unit", 1);
        profile.putIfAbsent("impassable_at", 10_000_000);
        return profile;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    private static PlanResponse infeasible(String reason, String detail) {
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("status", "infeasible");
        plan.put("reason", reason);
        plan.put("reason_detail", detail);
        return new PlanResponse(plan);
    }

    private static Map<String, Object> reason(String stop, String reason, String detail) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("stop", stop);
        out.put("reason", reason);
        out.put("detail", detail);
        return out;
    }

    /** HH:MM on the day of the given time, a local date-time in the zone, or a date-time with an offset. */
    private static ZonedDateTime time(String text, ZonedDateTime day, ZoneId zone) {
        if (day != null && text.matches("\\d\\d:\\d\\d")) {
            return day.toLocalDate().atTime(LocalTime.parse(text)).atZone(zone);
        }
        if (text.matches(".*([+-]\\d\\d:\\d\\d|Z)$")) {
            return OffsetDateTime.parse(text).atZoneSameInstant(zone);
        }
        return LocalDateTime.parse(text).atZone(zone);
    }

    /** Every order of the stops. */
    private static List<List<Stop>> orders(List<Stop> stops) {
        if (stops.isEmpty()) {
            return List.of(List.of());
        }
        List<List<Stop>> out = new ArrayList<>();
        for (int i = 0; i < stops.size(); i++) {
            List<Stop> rest = new ArrayList<>(stops);
            Stop first = rest.remove(i);
            for (List<Stop> tail : orders(rest)) {
                List<Stop> order = new ArrayList<>();
                order.add(first);
                order.addAll(tail);
                out.add(order);
            }
        }
        return out;
    }
}
