package n1;

import preferences.PreferenceStore;

/**
 * The same first-time flags as {@link PreferenceStore}, under the names BluetoothUtils calls.
 */
public final class FirstTimePrefs {

    private FirstTimePrefs() {
    }

    public static boolean get(int mode, String key) {
        return PreferenceStore.readFlag(mode, key);
    }

    public static void mark(String key) {
        PreferenceStore.markShown(key);
    }
}
