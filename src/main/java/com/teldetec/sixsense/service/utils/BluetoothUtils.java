/*
 * Decides whether the app holds the permission it needs for Bluetooth, which is BLUETOOTH_CONNECT
 * on Android 12 and up and fine location below that, and when it doesn't, leads the user to an
 * explanation dialog, the system permission request or the app settings page. checkPermissions is
 * the entry point: it picks a path from the platform's rationale flag and a stored first-time
 * flag, then calls one of the two private dialog builders. Three static flags shared by every call
 * keep a second dialog from stacking on an open one. Dialog buttons and the activity's ON_DESTROY
 * clear the dialog flags through clearDialogFlags, while systemDialogActive is cleared only by
 * markSystemDialogDone.
 */
package com.teldetec.sixsense.service.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.constants.AppConstants;

import preferences.PreferenceStore;

public final class BluetoothUtils {

  /**
   * Request code passed to every requestPermissions call in this class, so the activity's
   * permission result callback can match it.
   */
  public static final int MY_PERMISSIONS_REQUEST = 123;

  /**
   * True while the settings dialog is up; set just before showSettingsDialog, cleared by either of
   * its buttons or by the activity's destruction.
   */
  static boolean bluetoothDialogSettingOpened = false;
  /**
   * True while the explanation dialog is up; besides blocking a second one, it also keeps the
   * settings dialog from opening on top of it.
   */
  static boolean bluetoothDialogOpened = false;
  /**
   * Set just before each system permission request; this class never reads it, and it stays true
   * until markSystemDialogDone runs.
   */
  static boolean systemDialogActive = false;

  private BluetoothUtils() {
  }

  /**
   * Returns true only when the permission is already granted; every other path returns false,
   * possibly after showing UI. A non-Activity context returns false at once, because the dialogs
   * and requestPermissions need an Activity. With showUi false, the rationale branch skips the
   * dialog and asks the system directly, but the first-time branch still shows the explanation
   * dialog.
   */
  public static boolean checkPermissions(Context context, boolean showUi) {
    if (!(context instanceof Activity)) {
      return false;
    }
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        // Rationale is true once the user has denied the permission but it can still be asked for
        // again.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.BLUETOOTH_CONNECT)) {
          if (!bluetoothDialogOpened && showUi) {
            bluetoothDialogOpened = true;
            showPermissionInfoDialog(context);
          } else if (!showUi) {
            systemDialogActive = true;
            ActivityCompat.requestPermissions(
              (Activity) context,
              new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
              },
              MY_PERMISSIONS_REQUEST
            );
          }
        } else {
          // With no rationale the stored flag tells the cases apart: the first time, the
          // explanation dialog is shown and the flag is stored; on later calls the denial is
          // handled by offering the settings dialog.
          if (!PreferenceStore.readFlag(Context.MODE_PRIVATE, AppConstants.FIRST_TIME_PERMISSION_BLUETOOTH)) {
            if (!bluetoothDialogOpened) {
              bluetoothDialogOpened = true;
              showPermissionInfoDialog(context);
            }
            // Stored even when the dialog was skipped because one was already open, so this branch
            // runs at most once until the preference is cleared.
            PreferenceStore.markShown(AppConstants.FIRST_TIME_PERMISSION_BLUETOOTH);
          } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
              if (!bluetoothDialogSettingOpened && !bluetoothDialogOpened && showUi) {
                bluetoothDialogSettingOpened = true;
                showSettingsDialog(context);
              }
            }
          }
        }
        return false;
      } else {
        return true;
      }
    } else {
      // Below Android 12 the same three-way decision runs on ACCESS_FINE_LOCATION, with its own
      // first-time flag.
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
          if (!bluetoothDialogOpened && showUi) {
            bluetoothDialogOpened = true;
            showPermissionInfoDialog(context);
          } else if (!showUi) {
            systemDialogActive = true;
            ActivityCompat.requestPermissions(
              (Activity) context,
              new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
              },
              MY_PERMISSIONS_REQUEST
            );
          }
        } else {

          // Check if user already got the first time dialog and don't show eternally.
          if (!PreferenceStore.readFlag(Context.MODE_PRIVATE, AppConstants.FIRST_TIME_PERMISSION_LOCATION)) {
            if (!bluetoothDialogOpened) {
              bluetoothDialogOpened = true;
              showPermissionInfoDialog(context);
            }
            PreferenceStore.markShown(AppConstants.FIRST_TIME_PERMISSION_LOCATION);
          } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
              if (!bluetoothDialogSettingOpened && !bluetoothDialogOpened && showUi) {
                bluetoothDialogSettingOpened = true;
                showSettingsDialog(context);
              }
            }
          }
        }
        return false;
      } else {
        return true;
      }
    }
  }

  public static boolean isSettingsDialogOpened() {
    return bluetoothDialogSettingOpened;
  }

  public static void markSystemDialogDone() {
    systemDialogActive = false;
  }

  /**
   * Both buttons clear bluetoothDialogSettingOpened, so a later checkPermissions call can show
   * this dialog again; the positive one opens this app's system details page.
   */
  private static void showSettingsDialog(Context context) {

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.DialogTheme);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      alertDialog.setTitle(context.getResources().getString(R.string.dialog_bluetooth_permission_denied_title))
        .setMessage(context.getResources().getString(R.string.dialog_bluetooth_permission_denied_text))
        .setPositiveButton(context.getResources().getString(R.string.dialog_bluetooth_permission_denied_button_settings), (dialog, which) -> {
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          bluetoothDialogSettingOpened = false;
        })
        .setNegativeButton(context.getResources().getString(R.string.dialog_bluetooth_permission_denied_button_cancel), (dialog, which) -> {
          bluetoothDialogSettingOpened = false;
        });
    } else {
      alertDialog.setTitle(context.getResources().getString(R.string.dialog_location_permission_denied_title))
        .setMessage(context.getResources().getString(R.string.dialog_location_permission_denied_text))
        .setPositiveButton(context.getResources().getString(R.string.dialog_location_permission_denied_button_settings), (dialog, which) -> {
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          bluetoothDialogSettingOpened = false;
        })
        .setNegativeButton(context.getResources().getString(R.string.dialog_location_permission_denied_button_cancel), (dialog, which) -> {
          bluetoothDialogSettingOpened = false;
        });
    }
    // Non-cancelable, so the dialog can only close through a button, and a button is what clears
    // the open flag, or with its activity.
    runOnDestroy(context, BluetoothUtils::clearDialogFlags);
    alertDialog.setCancelable(false)
      .create()
      .show();
  }

  /**
   * The only button clears bluetoothDialogOpened and starts the system request for the pair
   * matching the platform: SCAN and CONNECT, or fine and coarse location.
   */
  private static void showPermissionInfoDialog(Context context) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.DialogTheme);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      alertDialog.setTitle(context.getResources().getString(R.string.dialog_bluetooth_permission_info_title))
        .setMessage(context.getResources().getString(R.string.dialog_bluetooth_permission_info_text))
        .setPositiveButton(context.getResources().getString(R.string.dialog_bluetooth_permission_info_button_ok), (dialog, which) -> {
          bluetoothDialogOpened = false;
          // Set before requestPermissions so the flag is already true while the system dialog is
          // showing.
          systemDialogActive = true;
          ActivityCompat.requestPermissions(
            ((Activity) context),
            new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
            MY_PERMISSIONS_REQUEST
          );
        });
    } else {
      alertDialog.setTitle(context.getResources().getString(R.string.dialog_location_permission_info_title))
        .setMessage(context.getResources().getString(R.string.dialog_location_permission_info_text))
        .setPositiveButton(context.getResources().getString(R.string.dialog_location_permission_info_button_ok), (dialog, which) -> {
          bluetoothDialogOpened = false;
          systemDialogActive = true;
          ActivityCompat.requestPermissions(
            ((Activity) context),
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            MY_PERMISSIONS_REQUEST
          );
        });
    }
    // Non-cancelable for the same reason: OK or the activity's end resets bluetoothDialogOpened.
    runOnDestroy(context, BluetoothUtils::clearDialogFlags);
    alertDialog.setCancelable(false)
      .create()
      .show();
  }

  /**
   * Resets only the two dialog flags; systemDialogActive is left for markSystemDialogDone.
   */
  private static void clearDialogFlags() {
    bluetoothDialogOpened = false;
    bluetoothDialogSettingOpened = false;
  }

  /**
   * A destroyed activity (say, on rotation) takes its dialog with it unclicked, so the dialog's
   * open flags are cleared then too.
   */
  static void runOnDestroy(Context context, Runnable clearFlags) {
    // A context that isn't a LifecycleOwner gets no observer, so its flags are cleared only
    // through the dialog buttons.
    if (context instanceof LifecycleOwner) {
      ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
        // Every other lifecycle event is ignored; only destruction means the dialog vanished
        // without a click.
        if (event == Lifecycle.Event.ON_DESTROY) {
          clearFlags.run();
        }
      });
    }
  }
}
