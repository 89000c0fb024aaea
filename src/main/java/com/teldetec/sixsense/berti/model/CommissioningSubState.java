/*
 * Holds the two string flags of a commissioning sub-state, which Gson reads and writes under the
 * keys camLockTestResult and stateTransitionWarningFlag.
 */
package com.teldetec.sixsense.berti.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class CommissioningSubState {
    @SerializedName("camLockTestResult")
    private String camLockTestResult;

    @SerializedName("stateTransitionWarningFlag")
    private String stateTransitionWarningFlag;

    /**
     * Null when the key is missing from the JSON or was cleared through the setter.
     */
    @Nullable
    public String getCamLockTestResult() {
        return camLockTestResult;
    }

    public String getStateTransitionWarningFlag() {
        return stateTransitionWarningFlag;
    }

    public void setCamLockTestResult(@Nullable String camLockTestResult) {
        this.camLockTestResult = camLockTestResult;
    }

    public void setStateTransitionWarningFlag(String stateTransitionWarningFlag) {
        this.stateTransitionWarningFlag = stateTransitionWarningFlag;
    }
}
