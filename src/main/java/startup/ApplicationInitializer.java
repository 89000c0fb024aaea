package startup;

import android.app.Application;

import preferences.PreferenceStore;

/**
 * Start-up steps that need the application, run once from ServiceApp.onCreate.
 */
public final class ApplicationInitializer {

    private ApplicationInitializer() {
    }

    public static void initialize(Application application) {
        PreferenceStore.init(application.getApplicationContext());
    }
}
