/*
 * Static helpers for device concerns: UUID parsing, the camera permission flow, splitting
 * semicolon-separated QR content, VIN formatting, connectivity checks and small model builders.
 * The camera flow shares two static flags, dialogOpened and dialogSettingOpened, across calls so
 * repeated checkPermissions calls do not stack dialogs. The dialog buttons reset these flags, and
 * clearDialogFlags resets both. checkPermissions returns true only when the permission is already
 * granted; any request it starts is answered later under MY_PERMISSIONS_REQUEST_CAMERA.
 */
package com.teldetec.sixsense.service.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teldetec.sixsense.berti.model.CommissioningSubState;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import preferences.PreferenceStore;

/**
 * Helper for device specific actions
 */
public final class DeviceUtils {

	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
	/**
	 * Set when an info or settings dialog is shown, and cleared by that dialog's buttons or by
	 * clearDialogFlags.
	 */
	static boolean dialogOpened;
	static boolean dialogSettingOpened;
	static final String TAG = DeviceUtils.class.getSimpleName();

	private DeviceUtils() {
	}

	/**
	 * This accepts the dashed form or the 32 hex digits without dashes. For example,
	 * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef". It
	 * returns null for null input, for text too short to split, or when UUID.fromString rejects
	 * the text.
	 */
	public static UUID convertStringToUUID(String text) {
		if (text != null) {
			try {
				if(!text.contains("-")) {
					text = String.format("%s-%s-%s-%s-%s",text.substring(0,8),text.substring(8,12),text.substring(12,16),text.substring(16,20),text.substring(20));
					return UUID.fromString(text);
				} else {
					return UUID.fromString(text);
				}
			} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
				Log.e(TAG, "Error : " + e.getMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Checks whether the permissions are given to access the camera
	 * @param context Current activity context
	 * @return true if the permission is given to access the camera
	 */
	public static boolean checkPermissions(final Context context) {
		// A non-Activity context returns false without checking, because the rationale and request
		// calls need an Activity.
		if (context instanceof Activity) {
			boolean permissionGranted = false;
			// check camera permission
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				// permission for camera not given but can be requested
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
					// The first call in this state shows the explanation dialog. A later call made
					// while the flag is still set requests the permission directly.
					if(! dialogOpened) {
						// show a dialog that describes permission meaning before it is requested
						dialogOpened = true;
						showPermissionInfoDialog(context);
					} else {
						ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
					}

				// permission requested for the first time
				} else if (!PreferenceStore.readFlag(Context.MODE_PRIVATE, AppConstants.FIRST_TIME_PERMISSION_CAMERA)) {

					// show the info dialog
					if(! dialogOpened) {
						dialogOpened = true;
						showPermissionInfoDialog(context);
					}

					PreferenceStore.markShown(AppConstants.FIRST_TIME_PERMISSION_CAMERA);

					// permission not given. Settings have to be changed manually
				} else {
					// The settings dialog only opens when neither dialog is already up.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
							! dialogSettingOpened && ! dialogOpened) {
						dialogSettingOpened = true;
						showRequestCameraPermissionDialog(context);
					}
				}

				// permission given. camera can be used
			} else permissionGranted = true;

			// This is false whenever a dialog or request was started, so the result must be read
			// in the permission callback.
			return permissionGranted;
		}
		return false;
	}

	public static boolean isValidQrCodeContent(String qrContent) {
		// For example, an empty string splits to [""] and is rejected by isEmpty. A null qrContent
		// throws NullPointerException.
		String[] qrCodeParts = qrContent.split(";");
		return qrCodeParts[0] != null && !qrCodeParts[0].isEmpty() && qrCodeParts[0].contains(AppConstants.QR_CODE_SERVER);
	}

	public static String getVinFormattedString(String vin) {
		try {
			// Groups of 3-6-2-6 characters: "WVWZZZ1JZXW000001" becomes "WVW ZZZ1JZ XW 000001".
			// Characters past index 17 are dropped. Shorter or null input throws, and the input is
			// returned unchanged.
			return vin.substring(0, 3) + ' ' + vin.substring(3, 9) + ' ' + vin.substring(9, 11) + ' ' + vin.substring(11, 17);
		} catch (Exception e) {
			return vin;
		}
	}

	public static String getCustomerName(String qrContent) {
		try {
			String[] qrCodeParts = qrContent.split(";");
			// The second field is the name. With fewer than two fields the index exception is
			// caught and null is returned.
			return qrCodeParts != null && qrCodeParts[1] != null && !qrCodeParts[1].isEmpty() ? qrCodeParts[1] : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getServerLink(String qrContent) {
		try {
			// The third field, or null when there are fewer than three fields or the input is
			// null.
			return qrContent.split(";")[2];
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isInternetOn(Context context) {

		// get Connectivity Manager object to check connection
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections
		return connectivityManager != null &&
				connectivityManager.getActiveNetworkInfo() != null &&
				connectivityManager.getActiveNetworkInfo().isAvailable() &&
				connectivityManager.getActiveNetworkInfo().isConnected();
	}

	private static void showPermissionInfoDialog(final Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(R.string.dialog_camera_permission_info_title));
		dialog.setMessage(context.getString(R.string.dialog_camera_permission_info_text));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.okay),
				(di, i) -> {
					dialogOpened = false;
					// The cast holds because this dialog is only opened from checkPermissions
					// after its instanceof Activity check.
					ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
				});
		// Because the dialog is not cancelable, only its button clears dialogOpened during normal
		// use.
		dialog.setCancelable(false);
		// clearDialogFlags is also handed to BluetoothUtils.runOnDestroy for this context, as a
		// second way to reset the flags besides the buttons.
		BluetoothUtils.runOnDestroy(context, DeviceUtils::clearDialogFlags);
		dialog.show();
	}

	private static void showRequestCameraPermissionDialog(final Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(R.string.dialog_camera_permission_denied_title));
		dialog.setMessage(context.getString(R.string.dialog_camera_permission_denied_text));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_camera_permission_denied_button_settings),
				(di, i) -> {
					// show settings to manually change permissions
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
					// startActivity is called with the caller's Context, which may be any context
					// type, so the intent requests a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					dialogSettingOpened = false;
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel),
				(di, i) -> dialogSettingOpened = false);
		dialog.setCancelable(false);
		BluetoothUtils.runOnDestroy(context, DeviceUtils::clearDialogFlags);
		dialog.show();
	}

	private static void clearDialogFlags() {
		dialogOpened = false;
		dialogSettingOpened = false;
	}

	public static List<CommissioningSubState> buildCommissioningSubState(@Nullable AppConstants.MaintenanceModeTransitionStatus status) {
		CommissioningSubState commissioningSubState = new CommissioningSubState();
		// A null status stores a null warning flag. Either way the list holds exactly one
		// sub-state.
		String resSubCode = status != null ? status.toString() : null;
		commissioningSubState.setStateTransitionWarningFlag(resSubCode);

		List<CommissioningSubState> commissioningSubStates = new ArrayList<>();
		commissioningSubStates.add(commissioningSubState);
		return commissioningSubStates;
	}

	public static boolean supportFeatureBleConfig() {
		ApiVersion apiVersion = ServiceApp.getRepository().getStorageInterface().getApiVersion();
		// An unknown API version (null) counts as unsupported.
		return apiVersion != null && apiVersion.isAtLeast(ApiVersion.API_VERSION_1_1);
	}

}
