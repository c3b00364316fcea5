/*
 * Ids come from counters that start at 1 and only count up, and each lookup scans its map in
 * insertion order, so byToken and byEmail return the first match; byToken needs the exact prefix
 * "Bearer ".
 */
package ecabstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The stand-in backend's whole state, kept in memory; StubServer serialises access to it. */
public class State {
    public final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    public final Map<Integer, Ride> rides = new LinkedHashMap<>();
    public final List<Map<String, Object>> promotions = new ArrayList<>();
    private int nextDriverId = 1;
    private int nextRideId = 1;

    public Driver addDriver(String name, String email, String phone, String password) {
        Driver d = new Driver();
        d.id = nextDriverId++;
        d.name = name;
        d.email = email;
        d.phone = phone;
        d.password = password;
        d.token = UUID.randomUUID().toString();
        drivers.put(d.id, d);
        return d;
    }

    public Ride addRide(Driver driver) {
        Ride r = new Ride();
        r.id = nextRideId++;
        r.driverId = driver == null ? 0 : driver.id;
        rides.put(r.id, r);
        return r;
    }

    /** The driver a bearer token belongs to, or null. */
    public Driver byToken(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring(7);
        for (Driver d : drivers.values()) {
            if (token.equals(d.token)) return d;
        }
        return null;
    }

    public Driver byEmail(String email) {
        for (Driver d : drivers.values()) {
            if (d.email != null && d.email.equalsIgnoreCase(email)) return d;
        }
        return null;
    }

    public List<Ride> ridesOf(Driver d, String status) {
        List<Ride> out = new ArrayList<>();
        for (Ride r : rides.values()) {
            if (r.driverId == d.id && (status == null || status.equals(r.status))) out.add(r);
        }
        return out;
    }
}
