/*
 * Gson fills this from a company-ride JSON object; snake_case keys map through the SerializedName
 * annotations, the rest by field name.
 */
package com.zenrira.ecabdriverapp.Model;

import com.google.gson.annotations.SerializedName;

/** One company ride: a company's employee carried from pickup to destination. */
public class CompanyRideResponse {
    private int id;
    private String status;
    @SerializedName("requested_at")
    private String requestedAt;
    /**
     * Zero when the JSON has no price.
     */
    private double price;
    @SerializedName("pickup_address")
    private String pickupAddress;
    @SerializedName("destination_address")
    private String destinationAddress;
    /**
     * Null when the JSON has no company object; the same holds for employee.
     */
    private Company company;
    private Employee employee;

    public int getId() { return id; }
    public String getStatus() { return status; }
    /**
     * Kept as the server's text; nothing here parses it.
     */
    public String getRequestedAt() { return requestedAt; }
    public double getPrice() { return price; }
    public String getPickupAddress() { return pickupAddress; }
    public String getDestinationAddress() { return destinationAddress; }
    public Company getCompany() { return company; }
    public Employee getEmployee() { return employee; }

    public static class Company {
        private String name;

        public String getName() { return name; }
    }

    public static class Employee {
        private String name;
        @SerializedName("employee_id")
        private String employeeId;

        public String getName() { return name; }
        public String getEmployeeId() { return employeeId; }
    }
}
