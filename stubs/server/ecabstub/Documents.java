package ecabstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A driver's documents (licence, vehicle registration, insurance, inspection) and their review. */
class Documents {
    static final Set<String> TYPES = Set.of("driver_license", "vehicle_registration", "insurance", "inspection");
    static final Set<String> STATUSES = Set.of("pending", "approved", "rejected");

    static void register(StubServer s) {
        State st = s.state;

        s.api("GET", "driver/documents", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map.Entry<String, String> e : req.driver.documents.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("document_type", e.getKey());
                m.put("status", e.getValue());
                out.add(m);
            }
            return StubServer.ok(Map.of("success", true, "documents", out));
        });

        // An upload or re-upload: the file is kept and the document waits for review again.
        s.api("POST", "driver/documents", req -> {
            String type = req.str("document_type");
            if (type == null || !TYPES.contains(type)) return StubServer.error(422, "The document_type is invalid.");
            byte[] file = req.files.get("document");
            if (file == null || file.length == 0) return StubServer.error(422, "The document field is required.");
            req.driver.photos.put(type, file);
            req.driver.documents.put(type, "pending");
            return StubServer.ok(Map.of("success", true, "message", "Document uploaded",
                    "document", Map.of("document_type", type, "status", "pending")));
        });

        // Control: the admin approves or rejects an uploaded document.
        s.open("POST", "/stub/drivers/{}/documents", req -> {
            Driver d = st.drivers.get(req.param(0));
            String type = req.str("document_type");
            String status = req.str("status");
            if (d == null || !d.documents.containsKey(type) || !STATUSES.contains(status)) {
                return StubServer.error(422, "No such document or status.");
            }
            d.documents.put(type, status);
            return StubServer.ok(Map.of("document_type", type, "status", status));
        });
    }
}
