package com.teldetec.sixsense.service.interactor;

import androidx.annotation.Nullable;

/**
 * Callback to return status of various steps in commissioning
 */
public interface CommissioningApiInteractorCallback {
    /**
     * error is set only when a request fails with DATA_ERROR. All other reports pass null,
     * including DATA_ERROR from local checks.
     */
    void stateChange(InteractorState newState, @Nullable Throwable error);

    /**
     * Various states of commissioning process
     */
    enum InteractorState {
        /**
         * Executing the commissioning process
         */
        INITIAL,
        /**
         * Unable to continue with commissioning due to missing permissions
         */
        PERMISSION_ERROR,
        /**
         * Attempting to enable bluetooth
         */
        ENABLING_BT,
        /**
         * Could not enable bluetooth
         */
        BT_ERROR,
        /**
         * Fetching data from server
         */
        FETCHING_DATA,
        /**
         * Could not fetch the necessary data from the API
         */
        DATA_ERROR,
        /**
         * Could not perform an API call because of no internet
         */
        NO_INTERNET,
        /**
         * All gathering of data from server is processed
         */
        COMPLETED;

        /**
         * Anything that is not an error counts as in progress, including INITIAL and COMPLETED.
         */
        public boolean inProgress() {
            return !isError();
        }

        /**
         * Only these four states mark failure. A new error state must be added here, or it counts
         * as in progress.
         */
        public boolean isError() {
            switch (this) {
                case BT_ERROR:
                case NO_INTERNET:
                case DATA_ERROR:
                case PERMISSION_ERROR:
                    return true;
                default:
                    return false;
            }
        }
    }
}
