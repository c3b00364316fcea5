package ecabstub;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rides from the passenger's request to the rating: the driver's ride calls, which keep each ride's
 * status in order, and the control calls through which passengers request and cancel rides and
 * admin notices arrive; each sends its Pusher event.
 */
class Rides {
    /** Rates a ride gets unless the request names its own, and the platform's share of each fare. */
    static final double BASE_FARE = 400;
    static final double PRICE_PER_KM = 120;
    static final double PRICE_PER_MIN = 20;
    static final double WAITING_FEE_PER_MIN = 10;
    static final double COMMISSION_RATE = 0.15;
    /** The average speed in town, for ETAs and estimates. */
    static final double KM_PER_MIN = 0.5;

    /** One step of a ride, for its own driver. */
    interface Step {
        StubServer.Reply apply(Ride r, StubServer.Req req) throws Exception;
    }

    static void register(StubServer s) {
        State st = s.state;

        // GET ride/active before GET ride/{}, which would take "active" for an id.
        s.api("GET", "ride/active", req -> {
            for (Ride r : st.ridesOf(req.driver, null)) {
                if (List.of("accepted", "arrived", "started").contains(r.status)) return StubServer.ok(details(r, req.driver));
            }
            return StubServer.error(404, "No active ride.");
        });
        ride(s, "GET", "", (r, req) -> StubServer.ok(details(r, req.driver)));
        ride(s, "POST", "/accept", (r, req) -> move(r, req, "requested", "accepted"));
        ride(s, "POST", "/reject", (r, req) -> move(r, req, "requested", "rejected"));
        ride(s, "POST", "/status", (r, req) -> "arrived".equals(req.str("status"))
                ? move(r, req, "accepted", "arrived")
                : StubServer.error(422, "Unknown status: " + req.str("status")));
        ride(s, "POST", "/start", (r, req) -> {
            if (!"arrived".equals(r.status)) return refused(r);
            r.startedAt = now();
            return move(r, req, "arrived", "started");
        });
        ride(s, "POST", "/cancel", (r, req) -> {
            if (!List.of("requested", "accepted", "arrived").contains(r.status)) return refused(r);
            return move(r, req, r.status, "cancelled");
        });
        ride(s, "POST", "/complete", (r, req) -> {
            if (!"started".equals(r.status)) return refused(r);
            r.paymentMethod = req.str("payment_method");
            r.actualDistance = req.num("actual_distance", 0);
            r.actualDuration = (int) req.num("actual_duration", 0);
            r.waitingMinutes = (int) req.num("waiting_minutes", 0);
            double metered = r.baseFare + r.pricePerKm * r.actualDistance + r.pricePerMin * r.actualDuration
                    + r.waitingFeePerMin * r.waitingMinutes;
            r.price = round(req.num("fare", metered));
            r.platformCommission = round(r.price * COMMISSION_RATE);
            r.driverEarnings = round(r.price - r.platformCommission);
            r.status = "completed";
            r.completedAt = now();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", true);
            out.put("ride_id", r.id);
            out.put("fare_amount", r.price);
            out.put("driver_earnings", r.driverEarnings);
            out.put("platform_commission", r.platformCommission);
            out.put("commission_rate", COMMISSION_RATE);
            out.put("payment_method", r.paymentMethod);
            return StubServer.ok(out);
        });
        ride(s, "POST", "/rate", (r, req) -> {
            if (!"completed".equals(r.status)) return refused(r);
            double score = req.num("score", 0);
            if (score < 1 || score > 5) return StubServer.error(422, "The score must be from 1 to 5.");
            r.rating = (int) score;
            r.ratingComment = req.str("comment");
            return StubServer.ok(Map.of("success", true, "message", "Rating saved."));
        });
        ride(s, "POST", "/sos", (r, req) -> {
            if (!List.of("accepted", "arrived", "started").contains(r.status)) return refused(r);
            r.sosCount++;
            return StubServer.ok(Map.of("success", true, "message", "SOS recorded; the admin is notified."));
        });

        // Control: a passenger requests a ride from a driver; the driver's channel gets RideRequested.
        s.open("POST", "/stub/rides", req -> {
            Driver d = st.drivers.get((int) req.num("driver_id", 0));
            if (d == null) return StubServer.error(404, "No such driver.");
            Ride r = st.addRide(d);
            r.passengerName = req.str("passenger_name");
            r.passengerPhone = req.str("passenger_phone");
            r.placesFrom(req);
            r.baseFare = req.num("base_fare", BASE_FARE);
            r.pricePerKm = req.num("price_per_km", PRICE_PER_KM);
            r.pricePerMin = req.num("price_per_min", PRICE_PER_MIN);
            r.waitingFeePerMin = req.num("waiting_fee_per_min", WAITING_FEE_PER_MIN);
            double km = km(r.originLat, r.originLng, r.destinationLat, r.destinationLng);
            r.price = round(req.num("price", r.baseFare + r.pricePerKm * km + r.pricePerMin * km / KM_PER_MIN));
            r.requestedAt = now();
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("ride_id", r.id);
            event.put("pickup_lat", r.originLat);
            event.put("pickup_lng", r.originLng);
            event.put("destination_lat", r.destinationLat);
            event.put("destination_lng", r.destinationLng);
            event.put("pickup_address", r.pickupAddress);
            event.put("destination_address", r.destinationAddress);
            event.put("passenger_name", r.passengerName);
            event.put("passenger_phone", r.passengerPhone);
            event.put("fare", r.price);
            int sent = s.pusher.trigger("private-driver." + d.id, "RideRequested", event);
            return StubServer.ok(Map.of("id", r.id, "price", r.price, "delivered", sent));
        });

        // Control: the passenger cancels before the ride starts; the driver's channel gets ride.cancelled.
        s.open("POST", "/stub/rides/{}/cancel", req -> {
            Ride r = st.rides.get(req.param(0));
            if (r == null) return StubServer.error(404, "No such ride.");
            if (!List.of("requested", "accepted", "arrived").contains(r.status)) return refused(r);
            r.status = "cancelled";
            int sent = s.pusher.trigger("private-driver." + r.driverId, "ride.cancelled",
                    Map.of("ride_id", r.id, "status", r.status));
            return StubServer.ok(Map.of("id", r.id, "status", r.status, "delivered", sent));
        });

        // Control: the admin posts a notice to all drivers (channel admin).
        s.open("POST", "/stub/admin-notice", req -> {
            Map<String, Object> event = new LinkedHashMap<>();
            for (String key : List.of("title", "message", "type", "priority")) {
                if (req.str(key) != null) event.put(key, req.str(key));
            }
            return StubServer.ok(Map.of("delivered", s.pusher.trigger("admin", "admin.notification", event)));
        });
    }

    /** A route under ride/{id} for the ride's own driver. */
    private static void ride(StubServer s, String method, String path, Step step) {
        s.api(method, "ride/{}" + path, req -> {
            Ride r = s.state.rides.get(req.param(0));
            if (r == null) return StubServer.error(404, "Ride not found.");
            if (r.driverId != req.driver.id) return StubServer.error(403, "This ride is not yours.");
            return step.apply(r, req);
        });
    }

    /** The ride moves from one status to the next, or the step is refused. */
    private static StubServer.Reply move(Ride r, StubServer.Req req, String from, String to) {
        if (!from.equals(r.status)) return refused(r);
        r.status = to;
        return StubServer.ok(Map.of("success", true, "message", "Ride " + to + ".", "ride", details(r, req.driver)));
    }

    private static StubServer.Reply refused(Ride r) {
        return StubServer.error(422, "Step out of order: the ride is " + r.status + ".");
    }

    /** The ride as GET ride/{id} and GET ride/active give it (RideDetailsResponse). */
    private static Map<String, Object> details(Ride r, Driver d) {
        Map<String, Object> m = r.places();
        m.put("passenger_name", r.passengerName);
        m.put("passenger_phone", r.passengerPhone);
        // Minutes from the driver's last known position to the pickup; 0 while it is unknown.
        boolean located = d.latitude != 0 || d.longitude != 0;
        m.put("eta_min", located ? (int) Math.ceil(km(d.latitude, d.longitude, r.originLat, r.originLng) / KM_PER_MIN) : 0);
        m.put("price", r.price);
        m.put("base_fare", r.baseFare);
        m.put("price_per_km", r.pricePerKm);
        m.put("price_per_min", r.pricePerMin);
        m.put("waiting_fee_per_min", r.waitingFeePerMin);
        m.put("started_at", r.startedAt);
        m.put("completed_at", r.completedAt);
        return m;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String now() {
        // As the backend writes timestamps: UTC with six fractional digits.
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", ".000000Z");
    }
}
