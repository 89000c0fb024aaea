package app.jalnoro;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;

/**
 * Entry of a keyring holding the lease for one SORC.
 */
public class KeyringEntry {
    /**
     * Key of the session map, compared with the requested grant ID.
     */
    public String entryId;
    public LeaseToken lease;
}
