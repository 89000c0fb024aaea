package com.teldetec.sixsense.shared.model.account;

/**
 * Response body of the login call. The token is sent as Bearer on every later request.
 */
public class LoginResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
