package app.beacon;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton holding struct of mocked config states.
 */
public final class ConfigRegistry {
    private static final String TAG = ConfigRegistry.class.getSimpleName();
    private Map<String, ConfigRevision> revisions = new HashMap<>();
    private static ConfigRegistry instance = new ConfigRegistry();

    public enum MockResult {
        MOCK_SORC_RESTART,
        MOCK_SORC_SUCCESS,
        MOCK_SORC_ERROR,
        MOCK_SORC_NO_CHANGE
    }

    private static class ConfigRevision {
        String current = "";
        String pending = "";
    }

    private ConfigRegistry() {
    }

    public static ConfigRegistry getInstance() {
        return instance;
    }

    /**
     * Records a downloaded revision as pending for its anchor.
     *
     * @return false if the revision is already the current one
     */
    public boolean setPending(String anchor, String revision) {
        ConfigRevision config = revisions.containsKey(anchor) ? revisions.get(anchor) : new ConfigRevision();
        config.pending = revision;
        revisions.put(anchor, config);
        return !revision.equals(config.current);
    }

    /**
     * Check for any changes to the configuration revisions
     *
     * @param rollback if true, fail all changes as rollback
     * @return result of revision checks
     */
    public MockResult checkRevisions(boolean rollback) {
        // Result precedence: rollback gives ERROR, even with no revisions. A changed
        // "CustomerConfig" (case-insensitive) gives RESTART, any other change gives SUCCESS, and
        // otherwise NO_CHANGE, including when the map is empty.
        boolean hasCustConfig = false;
        boolean noChanges = true;

        for (String name : revisions.keySet()) {
            ConfigRevision config = revisions.get(name);

            // Rollback discards pending values and leaves current untouched.
            if (rollback) {
                // Revert any pending changes
                config.pending = "";
            } else {
                boolean stable = config.current.equals(config.pending);

                Log.d(TAG, String.format(
                        Locale.US,
                        "Config %s for anchor %s: Revision %s => %s",
                        (stable ? "stable" : "changed"),
                        name,
                        config.current,
                        config.pending
                ));

                noChanges &= stable;
                if ("CustomerConfig".equalsIgnoreCase(name) && !stable) {
                    hasCustConfig = true;
                }

                // Pending is promoted, so a repeat check with no new pending value reports the
                // entry as stable.
                config.current = config.pending;
            }

            revisions.put(name, config);
        }

        if (rollback) {
            return MockResult.MOCK_SORC_ERROR;
        } else {
            if (hasCustConfig) {
                return MockResult.MOCK_SORC_RESTART;
            } else if (!noChanges) {
                return MockResult.MOCK_SORC_SUCCESS;
            } else {
                return MockResult.MOCK_SORC_NO_CHANGE;
            }
        }
    }
}
