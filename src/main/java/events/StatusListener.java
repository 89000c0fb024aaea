package events;

import androidx.annotation.Nullable;

/**
 * Receives the access-grant context (grant id and key id, null when cleared) and status values.
 */
public interface StatusListener {
    void setGrantContext(@Nullable String grantId, @Nullable String keyId);

    void onStatus(@Nullable String key, @Nullable String value);
}
