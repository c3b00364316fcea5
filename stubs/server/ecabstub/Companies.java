package ecabstub;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;

/**
 * Corporate rides in the stand-in backend: companies, the routes (ride groups) they post with
 * their seats (assignments) that drivers enroll in, the company rides with the employees each
 * carries, and each driver's corporate agreement. The control calls play the companies.
 */
class Companies {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static class Company {
        int id;
        String name;
    }

    static class RideGroup {
        int id;
        Company company;
        String groupName, scheduledTime, pickupAddress, destinationAddress;
        final List<Assignment> seats = new ArrayList<>();
    }

    /** One seat of a route: open ("pending", no driver) or taken by a driver ("accepted"). */
    static class Assignment {
        int id;
        RideGroup group;
        int driverId;
        String status = "pending";
    }

    static class Employee {
        int employeeId;
        String name, address;
        boolean aboard;
    }

    static class CompanyRide {
        int id, driverId;
        Company company;
        String status = "requested", requestedAt, startedAt, completedAt, pickupAddress, destinationAddress;
        double price;
        final List<Employee> employees = new ArrayList<>();
    }

    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<Integer, RideGroup> groups = new LinkedHashMap<>();
    final Map<Integer, Assignment> assignments = new LinkedHashMap<>();
    final Map<Integer, CompanyRide> rides = new LinkedHashMap<>();
    final Set<Integer> agreed = new HashSet<>();
    private int nextId = 1;

    static void register(StubServer s) {
        Companies c = new Companies();

        s.api("GET", "driver/agreement/status", req ->
                StubServer.ok(map("success", true, "has_agreed", c.agreed.contains(req.driver.id))));
        s.api("POST", "driver/agreement/accept", req -> {
            c.agreed.add(req.driver.id);
            return StubServer.ok(map("success", true, "has_agreed", true, "message", "Agreement accepted."));
        });

        // The marketplace: routes with an open seat, less those the driver already rides.
        s.api("GET", "driver/ride-groups/available", req -> {
            List<Object> data = new ArrayList<>();
            for (RideGroup g : c.groups.values()) {
                List<Object> open = new ArrayList<>();
                boolean mine = false;
                for (Assignment a : g.seats) {
                    if (a.driverId == req.driver.id) mine = true;
                    if (a.driverId == 0) open.add(map("id", a.id, "status", a.status));
                }
                if (!mine && !open.isEmpty()) {
                    Map<String, Object> row = group(g);
                    row.put("id", g.id);
                    row.put("assignments", open);
                    data.add(row);
                }
            }
            return StubServer.ok(map("success", true, "data", data));
        });

        s.api("GET", "driver/ride-group-assignments", req -> {
            List<Object> data = new ArrayList<>();
            for (Assignment a : c.assignments.values()) {
                if (a.driverId == req.driver.id) data.add(assignment(a));
            }
            return StubServer.ok(map("success", true, "data", data));
        });

        // Enrolling takes an open seat, unless another route of the driver's is within an hour.
        s.api("POST", "driver/ride-group-assignment/{}/accept", req -> {
            Assignment a = c.assignments.get(req.param(0));
            if (a == null || a.driverId != 0) return StubServer.error(422, "This seat is not open.");
            for (Assignment other : c.assignments.values()) {
                if (other.driverId == req.driver.id && Math.abs(Duration.between(
                        LocalDateTime.parse(other.group.scheduledTime),
                        LocalDateTime.parse(a.group.scheduledTime)).toMinutes()) < 60) {
                    return StubServer.error(409, "Time conflict with " + other.group.groupName + ".");
                }
            }
            a.driverId = req.driver.id;
            a.status = "accepted";
            return StubServer.ok(map("success", true, "message", "Enrolled.", "data", assignment(a)));
        });

        s.api("POST", "driver/ride-group-assignment/{}/withdraw", req -> {
            Assignment a = c.assignments.get(req.param(0));
            if (a == null || a.driverId != req.driver.id) return StubServer.error(404, "Assignment not found.");
            a.driverId = 0;
            a.status = "pending";
            return StubServer.ok(map("success", true, "message", "Withdrawn."));
        });

        s.api("GET", "driver/company-rides", req -> {
            List<Object> list = new ArrayList<>();
            for (CompanyRide r : c.rides.values()) {
                if (r.driverId == req.driver.id) list.add(ride(r));
            }
            return StubServer.ok(map("success", true, "data", map("rides", list)));
        });

        s.api("GET", "driver/company-ride/{}", req -> {
            CompanyRide r = c.rides.get(req.param(0));
            if (r == null || r.driverId != req.driver.id) return StubServer.error(404, "Company ride not found.");
            return StubServer.ok(map("success", true, "data", ride(r)));
        });

        // Each action moves a ride from the statuses it allows to the next one.
        String[][] moves = {{"accept", "requested", "accepted"}, {"start", "accepted", "in_progress"},
                {"complete", "in_progress", "completed"}, {"cancel", "requested accepted in_progress", "cancelled"}};
        for (String[] move : moves) {
            s.api("POST", "driver/company-ride/{}/" + move[0], req -> {
                CompanyRide r = c.rides.get(req.param(0));
                if (r == null || r.driverId != req.driver.id) return StubServer.error(404, "Company ride not found.");
                if (!List.of(move[1].split(" ")).contains(r.status)) {
                    return StubServer.error(409, "The ride is " + r.status + ": it cannot " + move[0] + ".");
                }
                r.status = move[2];
                if (move[0].equals("start")) r.startedAt = now();
                if (move[0].equals("complete")) r.completedAt = now();
                return StubServer.ok(map("success", true, "message", "Ride " + r.status + ".", "data", ride(r)));
            });
        }

        s.api("POST", "driver/company-ride/{}/member/{}/aboard", req -> {
            CompanyRide r = c.rides.get(req.param(0));
            if (r == null || r.driverId != req.driver.id) return StubServer.error(404, "Company ride not found.");
            for (Employee e : r.employees) {
                if (e.employeeId == req.param(1)) {
                    e.aboard = true;
                    return StubServer.ok(map("success", true, "message", e.name + " is aboard."));
                }
            }
            return StubServer.error(404, "Employee not on this ride.");
        });

        // Control: a company posts a route with its seats.
        s.open("POST", "/stub/ride-groups", req -> {
            RideGroup g = new RideGroup();
            g.id = c.nextId++;
            g.company = c.company(req.str("company"));
            g.groupName = req.str("group_name");
            g.scheduledTime = req.str("scheduled_time");
            g.pickupAddress = req.str("pickup_address");
            g.destinationAddress = req.str("destination_address");
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < req.num("seats", 1); i++) {
                Assignment a = new Assignment();
                a.id = c.nextId++;
                a.group = g;
                g.seats.add(a);
                c.assignments.put(a.id, a);
                ids.add(a.id);
            }
            c.groups.put(g.id, g);
            return StubServer.ok(map("id", g.id, "assignment_ids", ids));
        });

        // Control: a company books a ride for a driver, with the employees in pickup order.
        s.open("POST", "/stub/company-rides", req -> {
            CompanyRide r = new CompanyRide();
            r.id = c.nextId++;
            r.driverId = (int) req.num("driver_id", 0);
            r.company = c.company(req.str("company"));
            r.status = req.str("status") == null ? "requested" : req.str("status");
            r.requestedAt = req.str("requested_at") == null ? now() : req.str("requested_at");
            r.pickupAddress = req.str("pickup_address");
            r.destinationAddress = req.str("destination_address");
            r.price = req.num("price", 0);
            if (req.json.has("employees")) {
                for (JsonElement el : req.json.getAsJsonArray("employees")) {
                    Employee e = new Employee();
                    e.employeeId = c.nextId++;
                    e.name = el.getAsJsonObject().get("name").getAsString();
                    e.address = el.getAsJsonObject().get("address").getAsString();
                    r.employees.add(e);
                }
            }
            c.rides.put(r.id, r);
            return StubServer.ok(map("id", r.id));
        });
    }

    Company company(String name) {
        return companies.computeIfAbsent(name, n -> {
            Company co = new Company();
            co.id = nextId++;
            co.name = n;
            return co;
        });
    }

    static Map<String, Object> group(RideGroup g) {
        return map("company", map("id", g.company.id, "name", g.company.name), "group_name", g.groupName,
                "scheduled_time", g.scheduledTime, "pickup_address", g.pickupAddress,
                "destination_address", g.destinationAddress);
    }

    static Map<String, Object> assignment(Assignment a) {
        Map<String, Object> row = group(a.group);
        row.put("id", a.id);
        row.put("assignment_id", a.id);
        row.put("ride_group_id", a.group.id);
        row.put("status", a.status);
        return row;
    }

    static Map<String, Object> ride(CompanyRide r) {
        List<Object> employees = new ArrayList<>();
        for (Employee e : r.employees) {
            employees.add(map("employee_id", e.employeeId, "name", e.name, "address", e.address, "is_aboard", e.aboard));
        }
        return map("id", r.id, "status", r.status, "requested_at", r.requestedAt, "started_at", r.startedAt,
                "completed_at", r.completedAt, "price", r.price, "pickup_address", r.pickupAddress,
                "destination_address", r.destinationAddress, "company", map("id", r.company.id, "name", r.company.name),
                "employee", employees.isEmpty() ? null : employees.get(0), "employees", employees);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** A JSON object from name, value pairs, in order; null values are left out. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }
}
