/*
 * Adds to the Registry and StatusListener contracts a lookup of an access grant within a keyring.
 */
package app.keyholder;

import androidx.annotation.NonNull;

import app.jalnoro.Keyring;
import events.StatusListener;
import sorc.Registry;

public interface KeyholderLookup extends Registry, StatusListener {

    boolean lookupAccessGrant(@NonNull String accessGrant, @NonNull Keyring keyring);

}
