/*
 * Holds the credentials that LoginActivity sends, serialised by Gson under the field names email
 * and password.
 */
package com.zenrira.ecabdriverapp;

/** Body of POST login. */
public class LoginRequest {
    private final String email;
    private final String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
