package ecabstub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Driver accounts and stats, and the control calls that set up a driver. */
class Drivers {
    static void register(StubServer s) {
        State st = s.state;

        s.api("GET", "driver/stats", req -> {
            Driver d = req.driver;
            List<Ride> done = st.ridesOf(d, "completed");
            double earnings = 0;
            for (Ride r : done) earnings += r.driverEarnings;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total_trips", done.size());
            data.put("total_earnings", earnings);
            data.put("online_hours", (int) d.onlineHours());
            return StubServer.ok(Map.of("success", true, "data", data));
        });

        // Control: an account as the admin leaves it, with its token.
        s.open("POST", "/stub/drivers", req -> {
            Driver d = st.addDriver(req.str("name"), req.str("email"), req.str("phone"), req.str("password"));
            if (req.str("approval_state") != null) d.approvalState = req.str("approval_state");
            return StubServer.ok(Map.of("id", d.id, "token", d.token));
        });

        // Control: a ride the driver finished before, with what it earned the driver.
        s.open("POST", "/stub/drivers/{}/history", req -> {
            Driver d = st.drivers.get(req.param(0));
            Ride r = st.addRide(d);
            r.status = req.str("status") == null ? "completed" : req.str("status");
            r.price = req.num("price", 0);
            r.driverEarnings = req.num("driver_earnings", r.price);
            r.pickupAddress = req.str("pickup_address");
            r.destinationAddress = req.str("destination_address");
            r.originLat = req.num("origin_lat", 0);
            r.originLng = req.num("origin_lng", 0);
            r.destinationLat = req.num("destination_lat", 0);
            r.destinationLng = req.num("destination_lng", 0);
            r.requestedAt = req.str("requested_at");
            r.startedAt = req.str("started_at");
            r.completedAt = req.str("completed_at");
            return StubServer.ok(Map.of("id", r.id));
        });

        // Control: time the driver spent online in earlier sessions.
        s.open("POST", "/stub/drivers/{}/online", req -> {
            Driver d = st.drivers.get(req.param(0));
            d.onlineMillis += (long) (req.num("hours", 0) * 3_600_000);
            return StubServer.ok(Map.of("online_hours", d.onlineHours()));
        });
    }
}
