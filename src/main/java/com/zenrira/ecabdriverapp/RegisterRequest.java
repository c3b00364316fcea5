/*
 * Immutable carrier of the name, email, phone and password that RegisterActivity sends with POST
 * register; it has no getters.
 */
package com.zenrira.ecabdriverapp;

/** Body of POST register. */
public class RegisterRequest {
    private final String name;
    private final String email;
    private final String phone;
    private final String password;

    public RegisterRequest(String name, String email, String phone, String password) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.password = password;
    }
}
