package app.keyholder;

public enum KeyholderState {  // Keeps track of the keyholder status

    KEYHOLDER_DETECTED,
    /**
     * Set after a lookup finds a keyholder ID, and reported on timeout.
     */
    KEYHOLDER_NOT_DETECTED,
    KEYHOLDER_NOT_INSTALLED,
    /**
     * Also the detector's initial state.
     */
    ERROR_KEYRING_LOOKUP_FAILED

}
