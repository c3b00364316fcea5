package ecabstub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's accounts and onboarding: register, login, the vehicle types, the
 * driver's submitted details and approval, and the control calls through which an admin approves or
 * rejects a driver.
 */
class Auth {
    /** The vehicle types the backend offers: id, name, display name, capacity, base fare, price per km. */
    private final List<Object[]> vehicleTypes = List.of(
            new Object[]{1, "economy", "Economy", 4, 50.0, 12.0},
            new Object[]{2, "comfort", "Comfort", 4, 70.0, 15.0},
            new Object[]{3, "luxury", "Luxury", 4, 120.0, 25.0},
            new Object[]{4, "minibus", "Minibus", 11, 90.0, 18.0});

    static void register(StubServer s) {
        new Auth().routes(s);
    }

    private void routes(StubServer s) {
        State st = s.state;

        s.open("POST", "/api/register", req -> {
            for (String f : new String[]{"name", "email", "phone", "password"}) {
                if (req.str(f) == null || req.str(f).trim().isEmpty()) return StubServer.error(422, "The " + f + " field is required.");
            }
            if (st.byEmail(req.str("email")) != null) return StubServer.error(422, "The email has already been taken.");
            Driver d = st.addDriver(req.str("name"), req.str("email"), req.str("phone"), req.str("password"));
            return StubServer.ok(Map.of("message", "Registered", "token", d.token, "user", user(d)));
        });

        s.open("POST", "/api/login", req -> {
            Driver d = st.byEmail(req.str("email"));
            if (d == null || !d.password.equals(req.str("password"))) return StubServer.error(401, "Invalid email or password.");
            return StubServer.ok(Map.of("token", d.token, "user", user(d), "driver_id", d.id, "approval_state", d.approvalState));
        });

        s.open("GET", "/api/vehicle-types", req -> {
            List<Map<String, Object>> out = new java.util.ArrayList<>();
            for (Object[] t : vehicleTypes) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", t[0]);
                m.put("name", t[1]);
                m.put("display_name", t[2]);
                m.put("capacity", t[3]);
                m.put("base_fare", t[4]);
                m.put("price_per_km", t[5]);
                m.put("commission_percentage", 15.0);
                out.add(m);
            }
            return StubServer.ok(out);
        });

        s.api("POST", "driver/submit-details", req -> {
            Driver d = req.driver;
            for (String f : new String[]{"license_image", "profile_picture"}) {
                if (!req.files.containsKey(f)) return StubServer.error(422, "The " + f + " field is required.");
            }
            for (String f : new String[]{"license_number", "vehicle_type", "make", "model", "plate_number", "color", "capacity", "year", "vehicle_type_id"}) {
                if (req.str(f) == null || req.str(f).isEmpty()) return StubServer.error(422, "The " + f + " field is required.");
                d.details.put(f, req.str(f));
            }
            d.photos.putAll(req.files);
            d.approvalState = "pending";
            d.rejectionReason = null;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("driver_id", d.id);
            data.put("approval_state", d.approvalState);
            return StubServer.ok(Map.of("status", "success", "message", "Details submitted", "data", data));
        });

        s.api("GET", "driver/approval_status", req -> {
            Driver d = req.driver;
            Map<String, Object> driver = user(d);
            driver.put("id", d.id);
            if (d.rejectionReason != null) driver.put("reject_message", d.rejectionReason);
            return StubServer.ok(Map.of("approval_state", d.approvalState, "driver", driver));
        });

        // Control: the admin approves a driver's application.
        s.open("POST", "/stub/drivers/{}/approve", req -> {
            Driver d = st.drivers.get(req.param(0));
            if (d == null) return StubServer.error(404, "No such driver.");
            d.approvalState = "approved";
            d.rejectionReason = null;
            return StubServer.ok(Map.of("id", d.id, "approval_state", d.approvalState));
        });

        // Control: the admin rejects a driver's application, with a reason.
        s.open("POST", "/stub/drivers/{}/reject", req -> {
            Driver d = st.drivers.get(req.param(0));
            if (d == null) return StubServer.error(404, "No such driver.");
            d.approvalState = "rejected";
            d.rejectionReason = req.str("reason");
            return StubServer.ok(Map.of("id", d.id, "approval_state", d.approvalState));
        });
    }

    private static Map<String, Object> user(Driver d) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("name", d.name);
        u.put("email", d.email);
        return u;
    }
}
