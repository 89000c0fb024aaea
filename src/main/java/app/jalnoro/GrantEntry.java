/*
 * Public mutable fields bundling one key id, tag, keyholder id and lease blob.
 */
package app.jalnoro;

import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;

public class GrantEntry {

    public String keyId;
    public String tag;
    public String keyholderId;
    public LeaseTokenBlob lease;
}
