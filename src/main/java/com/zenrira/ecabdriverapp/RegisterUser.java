package com.zenrira.ecabdriverapp;

/**
 * The driver who has just registered. SubmitDetailsActivity saves it as JSON in prefs auth/user,
 * which is read back as LoginResponse.User, so the field names match that class.
 */
public class RegisterUser {
    /**
     * Renaming these fields breaks reading the saved user back as LoginResponse.User.
     */
    private final String name;
    private final String email;

    public RegisterUser(String name, String email) {
        this.name = name;
        this.email = email;
    }
}
