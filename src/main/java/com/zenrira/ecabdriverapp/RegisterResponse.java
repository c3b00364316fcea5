package com.zenrira.ecabdriverapp;

/** Reply of POST register: the new account's token and user. */
public class RegisterResponse {
    private String token;
    private String message;
    /**
     * Same shape as the login reply's user, so both replies parse into one class.
     */
    private LoginResponse.User user;

    public String getToken() { return token; }
    public String getMessage() { return message; }
    public LoginResponse.User getUser() { return user; }
}
