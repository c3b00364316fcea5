package ecabstub;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Directions (GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng):
 * one route whose overview polyline is the straight line from origin to destination, the part of
 * the answer the app reads.
 */
class Directions {
    static void register(StubServer s) {
        s.open("GET", "/maps/api/directions/json", req -> {
            double[] from = latLng(req.query.get("origin"));
            double[] to = latLng(req.query.get("destination"));
            if (from == null || to == null) return StubServer.ok(Map.of("status", "INVALID_REQUEST", "routes", List.of()));
            Map<String, Object> route = Map.of("overview_polyline", Map.of("points", encode(from, to)));
            return StubServer.ok(Map.of("status", "OK", "routes", List.of(route)));
        });
    }

    /**
     * Only "lat,lng" is read here, while Google Directions also takes an address or place name and
     * geocodes it.
     */
    private static double[] latLng(String v) {
        String[] p = v == null ? new String[0] : v.split(",");
        if (p.length != 2) return null;
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    /** Google's encoded polyline: each coordinate in 1e-5 degrees, as a delta from the previous point. */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
