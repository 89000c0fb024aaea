/*
 * A plain bean carrying an account id and a user device id, both null until their setters are
 * called.
 */
package com.teldetec.sixsense.shared.model.secureaccesstoken;

public class SecureAccessTokenRequest {

    private String accountId;
    private String userDeviceId;

    public String getAccountId() {
        return accountId;
    }

    public String getUserDeviceId() {
        return userDeviceId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUserDeviceId(String userDeviceId) {
        this.userDeviceId = userDeviceId;
    }
}
