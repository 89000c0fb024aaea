package preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags that remember a one-time step, such as a first permission dialog that was already shown.
 * A flag reads false until it is marked. The context is handed over once at start.
 */
public final class PreferenceStore {

    static final String PREFS_NAME = "first_time_prefs";

    private static Context context;

    private PreferenceStore() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * mode is the SharedPreferences mode the file is opened with, e.g. Context.MODE_PRIVATE (0).
     */
    public static boolean readFlag(int mode, String key) {
        return prefs(mode).getBoolean(key, false);
    }

    public static void markShown(String key) {
        prefs(Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
    }

    private static SharedPreferences prefs(int mode) {
        return context.getSharedPreferences(PREFS_NAME, mode);
    }
}
