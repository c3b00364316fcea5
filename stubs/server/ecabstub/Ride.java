package ecabstub;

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
}
