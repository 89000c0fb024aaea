package com.teldetec.sixsense.shared.model.account;

/**
 * Request body of the login call. Gson writes the field names as the JSON keys.
 */
public class LoginCredential {

    private String email;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
