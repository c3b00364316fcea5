/*
 * Registers the stub's trip-history and promotion routes: history reads the driver's rides from
 * the shared State, keeps only completed or cancelled ones and sorts them newest requested_at
 * first, while promotions are added by a control call and listed newest first, optionally filtered
 * by type.
 */
package ecabstub;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A driver's finished rides (trip history) and the published promotions. */
class Trips {
    static void register(StubServer s) {
        State st = s.state;

        // The driver's completed and cancelled rides, newest first, under RideResponse's JSON names.
        s.api("GET", "driver/rides/history", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Ride r : st.ridesOf(req.driver, null)) {
                if (!r.status.equals("completed") && !r.status.equals("cancelled")) continue;
                Map<String, Object> m = r.places();
                m.put("driver_id", r.driverId);
                m.put("price", r.price);
                m.put("requested_at", r.requestedAt);
                m.put("started_at", r.startedAt);
                m.put("completed_at", r.completedAt);
                m.put("created_at", r.requestedAt);
                out.add(0, m);
            }
            out.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("requested_at"),
                    Comparator.nullsLast(Comparator.reverseOrder())));
            return StubServer.ok(out);
        });

        // Published promotions, newest first; ?type= keeps one type.
        s.open("GET", "/api/promotions", req -> {
            String type = req.query.get("type");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : st.promotions) {
                if (type == null || type.equals(p.get("type"))) out.add(0, p);
            }
            return StubServer.ok(out);
        });

        // Control: the operator publishes a promotion (news, promotion or alert).
        s.open("POST", "/stub/promotions", req -> {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", st.promotions.size() + 1);
            for (String k : new String[] {"title", "description", "type", "image_url", "expiry_date"}) {
                p.put(k, req.str(k));
            }
            p.put("is_active", true);
            String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", ".000000Z");
            p.put("created_at", now);
            p.put("updated_at", now);
            st.promotions.add(p);
            return StubServer.ok(p);
        });
    }
}
