package ecabstub;

import java.util.LinkedHashMap;
import java.util.Map;

/** Driver accounts, status and location, and the control calls that set up a driver. */
class Drivers {
    static void register(StubServer s) {
        State st = s.state;

        s.api("POST", "driver/status", req -> {
            Driver d = req.driver;
            String status = req.str("status");
            if (!"available".equals(status) && !"offline".equals(status)) {
                return StubServer.error(422, "The status must be available or offline.");
            }
            long now = System.currentTimeMillis();
            if (d.onlineSince != 0) d.onlineMillis += now - d.onlineSince;
            d.onlineSince = "available".equals(status) ? now : 0;
            d.status = status;
            return StubServer.ok(Map.of("success", true, "status", status));
        });

        s.api("POST", "driver/location", req -> {
            Driver d = req.driver;
            if (req.str("latitude") == null || req.str("longitude") == null) {
                return StubServer.error(422, "latitude and longitude are required.");
            }
            d.latitude = req.num("latitude", 0);
            d.longitude = req.num("longitude", 0);
            d.locationUpdates++;
            return StubServer.ok(Map.of("success", true));
        });

        // A passenger hailed on the street: the ride starts at once, paid in cash.
        s.api("POST", "straight-hail", req -> {
            String phone = req.str("passenger_wid");
            if (phone == null || phone.isEmpty()) return StubServer.error(422, "The passenger's phone is required.");
            Ride r = st.addRide(req.driver);
            r.status = "started";
            r.passengerPhone = phone;
            r.originLat = req.num("originLat", 0);
            r.originLng = req.num("originLng", 0);
            r.destinationLat = req.num("destLat", r.originLat);
            r.destinationLng = req.num("destLng", r.originLng);
            r.pickupAddress = req.str("pickupAddress");
            r.destinationAddress = req.str("destinationAddress");
            r.requestedAt = r.startedAt = Rides.now();
            r.baseFare = Rides.BASE_FARE;
            r.pricePerKm = Rides.PRICE_PER_KM;
            r.pricePerMin = Rides.PRICE_PER_MIN;
            r.waitingFeePerMin = Rides.WAITING_FEE_PER_MIN;
            Map<String, Object> ride = new LinkedHashMap<>();
            ride.put("id", r.id);
            ride.put("status", r.status);
            ride.put("passenger_phone", r.passengerPhone);
            ride.put("started_at", r.startedAt);
            return StubServer.ok(Map.of("success", true, "ride", ride));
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
            r.placesFrom(req);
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
