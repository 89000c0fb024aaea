package app.jalnoro;

import java.util.List;

/**
 * Keyring data holding the keyring entries and the vehicles of the access grants.
 */
public class Keyring {
    public String keyringId;
    /**
     * Matched to vehicles by SORC UUID in loadAccessGrant.
     */
    public List<KeyringEntry> entries;
    public List<GrantEntry> vehicles;
    public String accessGrantName;
}
