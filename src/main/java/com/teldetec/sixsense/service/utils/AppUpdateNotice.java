package com.teldetec.sixsense.service.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.constants.AppConstants;

/**
 * This class is responsible for displaying a version mismatch message and navigates
 * using an intent to the suitable app version in the Google Play Store.
 */
public class AppUpdateNotice {

    /** Log TAG string for this component */
    static final String TAG = "AppUpdateNotice";
    /**
     * Google Play Store base url using package name of the version mismatched app
     */
    static final String GOOGLE_PLAY_STORE_BASE_URL = "https://play.google.com/store/apps/details?id=";

    String packageName;
    String appPlayStoreUrl;
    Context context;
    /** The update dialog while shown, so that repeated broadcasts don't stack more of them */
    AlertDialog updateDialog;

    /**
     * Listens for the API version mismatch broadcast
     */
    BroadcastReceiver appVersionMismatchListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Serialises onReceive calls on this receiver instance.
            synchronized (this) {
                if (AppConstants.API_MISMATCH_ACTION.equals(intent.getAction())) {
                    showRequiredUpdateDialog();
                }
            }
        }
    };

    /**
     * Registers the receiver at construction. stop() must be called to unregister it from the same
     * context.
     */
    public AppUpdateNotice(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.appPlayStoreUrl = GOOGLE_PLAY_STORE_BASE_URL + this.packageName;
        // Not exported where the system allows it, so no other app can send this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(appVersionMismatchListener, new IntentFilter(AppConstants.API_MISMATCH_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(appVersionMismatchListener, new IntentFilter(AppConstants.API_MISMATCH_ACTION));
        }
    }

    /**
     * Displays message why updating it and will subsequently navigate to Google Play Store
     */
    final void showRequiredUpdateDialog() {
        if (this.context != null && (updateDialog == null || !updateDialog.isShowing())) {
            // Not cancelable, so the dialog closes only through the update button, which opens the
            // Play Store page for this package.
            updateDialog = new AlertDialog.Builder(this.context, R.style.DialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.compatibilityVersion_updateRequired_title)
                    .setMessage(R.string.compatibilityVersion_updateRequired_message)
                    .setPositiveButton(R.string.compatibilityVersion_updateRequiredDialog_updateAction, (dialog, which) -> {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appPlayStoreUrl));
                        context.startActivity(intent);
                    })
                    .show();
        }
    }

    public void stop() {
        if (this.appVersionMismatchListener != null) {
            try {
                this.context.unregisterReceiver(this.appVersionMismatchListener);
                // Clearing the field makes a second stop() a no-op. If unregistering throws, the
                // field stays set and a later stop() tries again.
                this.appVersionMismatchListener = null;
            } catch (Exception e) {
                Log.e(TAG, "Error = " + e.getMessage());
            }
        }
    }
}
