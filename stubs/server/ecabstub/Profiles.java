package ecabstub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's driver profile: the profile (personal details, vehicle, document
 * statuses) read and changed, the driver's stats, and the privacy calls (password, two-factor
 * sign-in, data download, account deletion); and the control call through which a passenger rates
 * the driver.
 */
class Profiles {
    /** Profile names the app sends for the vehicle, and the onboarding details they are kept under. */
    private static final Map<String, String> VEHICLE = Map.of("vehicle_make", "make", "vehicle_model", "model",
            "vehicle_year", "year", "plate_number", "plate_number", "vehicle_type", "vehicle_type", "capacity", "capacity");
    private static final List<String> INTS = List.of("vehicle_year", "capacity");
    private static final List<String> FLAGS = List.of("has_air_conditioning", "has_child_seat");
    private static final List<String> TEXTS = List.of("license_number", "emergency_contact_name", "emergency_contact_phone");

    static void register(StubServer s) {
        State st = s.state;

        s.api("GET", "driver/profile", req -> StubServer.ok(Map.of("success", true, "driver", profile(req.driver))));

        s.api("POST", "driver/profile", req -> {
            Driver d = req.driver;
            String name = req.str("name");
            String email = req.str("email");
            if (name != null && name.trim().isEmpty()) return StubServer.error(422, "The name field is required.");
            if (email != null) {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.error(422, "The email must be a valid email address.");
                Driver other = st.byEmail(email);
                if (other != null && other != d) return StubServer.error(422, "The email has already been taken.");
            }
            for (String f : INTS) {
                if (req.str(f) != null && !req.str(f).matches("\\d+(\\.0)?")) return StubServer.error(422, "The " + f + " must be a number.");
            }
            if (name != null) d.name = name.trim();
            if (email != null) d.email = email;
            if (req.str("phone") != null) d.phone = req.str("phone");
            for (Map.Entry<String, String> e : VEHICLE.entrySet()) {
                String v = req.str(e.getKey());
                if (v != null) d.details.put(e.getValue(), INTS.contains(e.getKey()) ? String.valueOf((int) Double.parseDouble(v)) : v);
            }
            for (String f : FLAGS) if (req.str(f) != null) d.details.put(f, req.str(f));
            for (String f : TEXTS) if (req.str(f) != null) d.details.put(f, req.str(f));
            return StubServer.ok(Map.of("success", true, "message", "Profile updated successfully", "driver", profile(d)));
        });

        s.api("GET", "driver/stats", req -> {
            Driver d = req.driver;
            List<Ride> done = st.ridesOf(d, "completed");
            double earnings = 0;
            for (Ride r : done) earnings += r.driverEarnings;
            double sum = 0;
            for (int r : d.ratings) sum += r;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total_trips", done.size());
            data.put("total_earnings", earnings);
            data.put("online_hours", (int) d.onlineHours());
            data.put("total_ratings", d.ratings.size());
            data.put("average_rating", d.ratings.isEmpty() ? 0 : Math.round(sum / d.ratings.size() * 10) / 10.0);
            return StubServer.ok(Map.of("success", true, "data", data));
        });

        s.api("POST", "driver/change-password", req -> {
            Driver d = req.driver;
            String current = req.str("current_password");
            String next = req.str("new_password");
            if (current == null || !current.equals(d.password)) return StubServer.error(422, "The current password is incorrect.");
            if (next == null || next.length() < 6) return StubServer.error(422, "The new password must be at least 6 characters.");
            if (!next.equals(req.str("new_password_confirmation"))) return StubServer.error(422, "The new password confirmation does not match.");
            d.password = next;
            return StubServer.ok(Map.of("success", true, "message", "Password changed successfully"));
        });

        s.api("POST", "driver/toggle-2fa", req -> {
            Driver d = req.driver;
            d.twoFactor = !d.twoFactor;
            return StubServer.ok(Map.of("success", true, "two_factor_enabled", d.twoFactor,
                    "message", d.twoFactor ? "Two-factor authentication enabled" : "Two-factor authentication disabled"));
        });

        s.api("POST", "driver/request-data-download", req -> {
            Driver d = req.driver;
            d.dataDownloads++;
            return StubServer.ok(Map.of("success", true, "message", "Your data will be emailed to " + d.email));
        });

        s.api("POST", "driver/delete-account", req -> {
            Driver d = req.driver;
            if (!d.password.equals(req.str("password"))) return StubServer.error(422, "The password is incorrect.");
            st.drivers.remove(d.id);
            return StubServer.ok(Map.of("success", true, "message", "Account deleted"));
        });

        // Control: a passenger rates the driver (1 to 5).
        s.open("POST", "/stub/drivers/{}/ratings", req -> {
            Driver d = st.drivers.get(req.param(0));
            if (d == null) return StubServer.error(404, "No such driver.");
            d.ratings.add((int) req.num("rating", 0));
            return StubServer.ok(Map.of("id", d.id, "total_ratings", d.ratings.size()));
        });
    }

    /** The driver's profile as the app reads it: account, approval, vehicle, documents, two-factor. */
    static Map<String, Object> profile(Driver d) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", d.id);
        p.put("name", d.name);
        p.put("email", d.email);
        p.put("phone", d.phone);
        p.put("approval_state", d.approvalState);
        for (Map.Entry<String, String> e : VEHICLE.entrySet()) {
            String v = d.details.get(e.getValue());
            if (v != null) p.put(e.getKey(), INTS.contains(e.getKey()) ? (Object) Integer.parseInt(v) : v);
        }
        for (String f : FLAGS) p.put(f, Boolean.parseBoolean(d.details.get(f)));
        for (String f : TEXTS) if (d.details.get(f) != null) p.put(f, d.details.get(f));
        Map<String, String> docs = new LinkedHashMap<>();
        for (String t : List.of("driver_license", "vehicle_registration", "insurance", "inspection")) {
            docs.put(t, d.documents.getOrDefault(t, "not_uploaded"));
        }
        p.put("document_statuses", docs);
        p.put("two_factor_enabled", d.twoFactor);
        return p;
    }
}
