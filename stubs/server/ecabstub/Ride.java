package ecabstub;

import java.util.LinkedHashMap;
import java.util.Map;

/** A ride in the stand-in backend, from the passenger's request to its end. */
public class Ride {
    public int id;
    public int driverId;
    public String status = "requested";
    public String passengerName;
    public String passengerPhone;
    public String pickupAddress;
    public String destinationAddress;
    public double originLat;
    public double originLng;
    public double destinationLat;
    public double destinationLng;
    public double price;
    public double driverEarnings;
    public String requestedAt;
    public String startedAt;
    public String completedAt;
    /** The fare's rates, what the driver reported at the end, the rating and the SOS calls. */
    public double baseFare;
    public double pricePerKm;
    public double pricePerMin;
    public double waitingFeePerMin;
    public String paymentMethod;
    public double actualDistance;
    public int actualDuration;
    public int waitingMinutes;
    public double platformCommission;
    public int rating;
    public String ratingComment;
    public int sosCount;

    /** Takes the addresses and coordinates a control call gives, under the API's names. */
    void placesFrom(StubServer.Req req) {
        pickupAddress = req.str("pickup_address");
        destinationAddress = req.str("destination_address");
        originLat = req.num("origin_lat", 0);
        originLng = req.num("origin_lng", 0);
        destinationLat = req.num("destination_lat", 0);
        destinationLng = req.num("destination_lng", 0);
    }

    /** The ride's id, status, coordinates and addresses under the API's names, for a reply to add to. */
    Map<String, Object> places() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("status", status);
        m.put("origin_lat", originLat);
        m.put("origin_lng", originLng);
        m.put("destination_lat", destinationLat);
        m.put("destination_lng", destinationLng);
        m.put("pickup_address", pickupAddress);
        m.put("destination_address", destinationAddress);
        return m;
    }
}
