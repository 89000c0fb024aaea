/*
 * Builds a Keyring grant request that holds exactly one KeyringEntry carrying the lease token and
 * one GrantEntry carrying the lease token blob. The lists are created fresh here, so each call
 * returns a new, independent request.
 */
package app.jalnoro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;

public final class GrantRequestFactory {

    public static Keyring buildGrantRequest(@NonNull LeaseToken leaseToken,
                                            @NonNull LeaseTokenBlob leaseTokenBlob,
                                            @NonNull String keyringEntryId,
                                            @NonNull String keyId,
                                            @Nullable String keyholderId) {
        Keyring grantRequest = new Keyring();
        // Every request built here gets the fixed string "0" as both access grant name and keyring
        // id.
        grantRequest.accessGrantName = "0";
        grantRequest.keyringId = "0";

        grantRequest.entries = new ArrayList<>();
        grantRequest.vehicles = new ArrayList<>();

        KeyringEntry entry = new KeyringEntry();
        entry.entryId = keyringEntryId;
        entry.lease = leaseToken;

        grantRequest.entries.add(entry);

        GrantEntry grant = new GrantEntry();
        grant.keyId = keyId;
        grant.keyholderId = keyholderId;
        // The tag is always empty, and keyholderId is copied as given, so it may be null.
        grant.tag = "";
        grant.lease = leaseTokenBlob;
        grantRequest.vehicles.add(grant);

        return grantRequest;
    }
}
