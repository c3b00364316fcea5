package com.zenrira.ecabdriverapp.Model;

/** The wallet owner that GET wallet/validate-recipient/{phone} found. */
public class RecipientResponse {
    /**
     * Either field is null when the reply leaves it out.
     */
    private String name;
    private String phone;

    public String getName() { return name; }
    public String getPhone() { return phone; }
}
