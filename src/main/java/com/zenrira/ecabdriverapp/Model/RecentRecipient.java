/*
 * Immutable name and phone, plus a timestamp that this class stores but exposes through no getter.
 */
package com.zenrira.ecabdriverapp.Model;

/** A transfer recipient kept in prefs recent_recipients, newest first. */
public class RecentRecipient {
    private final String name;
    private final String phone;
    private final long timestamp;

    public RecentRecipient(String name, String phone, long timestamp) {
        this.name = name;
        this.phone = phone;
        this.timestamp = timestamp;
    }

    public String getName() { return name; }
    public String getPhone() { return phone; }
}
