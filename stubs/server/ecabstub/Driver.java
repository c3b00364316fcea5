package ecabstub;

/** A driver's account in the stand-in backend. */
public class Driver {
    public int id;
    public String name;
    public String email;
    public String phone;
    public String password;
    public String token;
    /** not_submitted, pending, approved or rejected. */
    public String approvalState = "not_submitted";
    public String rejectionReason;
    public final java.util.Map<String, String> details = new java.util.HashMap<>();
    public final java.util.Map<String, byte[]> photos = new java.util.HashMap<>();
    /** Uploaded documents' review status by document_type: pending, approved or rejected. */
    public final java.util.Map<String, String> documents = new java.util.LinkedHashMap<>();
    public String status = "offline";
    /** Online time of past sessions, and the start of the current one (0 while offline). */
    public long onlineMillis;
    public long onlineSince;
    public double latitude;
    public double longitude;
    public int locationUpdates;
    /** The profile: two-factor sign-in, data downloads asked for, passengers' ratings of the driver. */
    public boolean twoFactor;
    public int dataDownloads;
    public final java.util.List<Integer> ratings = new java.util.ArrayList<>();

    public double onlineHours() {
        long now = onlineSince == 0 ? 0 : System.currentTimeMillis() - onlineSince;
        return (onlineMillis + now) / 3_600_000.0;
    }
}
