package com.teldetec.sixsense.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped app settings. The field initializers remain whenever a key is absent from the JSON.
 */
public class AppConfigData {

    /*
     * Timeout in milliseconds for a lock/unlock decision
     * Default timeout of 20 secs is being used
     */
    @SerializedName("lockUnlockDecisionTimeoutMsec")
    public int lockUnlockDecisionTimeoutMsec = 20000;

    /*
     * This field can be used to indicate if Switch config enableing is allowed or not
     */
    @SerializedName("switchConfigSupport")
    public boolean switchConfigSupport = false;

    /*
     * Supported BERT API version
     */
    @SerializedName("bertApiVersion")
    public String bertApiVersion = "2.1.0";

    /*
     * Supported config update API version
     */
    @SerializedName("configUpdateApiVersion")
    public String configUpdateApiVersion = "1.0.0";

    /*
     * Support email address
     */
    @SerializedName("supportEmailAddress")
    public String supportEmailAddress = "support@helpdesk.example";

    /*
     * Hotline number (USA)
     */
    @SerializedName("hotLineNumberUSA")
    public String hotLineNumberUSA = "+15550100000";

    /*
     * Hotline number (GERMANY)
     */
    @SerializedName("hotLineNumberGermany")
    public String hotLineNumberGermany = "+495550100000";
}
