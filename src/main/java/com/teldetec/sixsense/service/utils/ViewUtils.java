package com.teldetec.sixsense.service.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;

import java.util.Locale;

/**
 * Offers methods for the view, such as hiding the keyboard.
 */
public final class ViewUtils {

    /**
     * Value rounded to two decimals, then a space and the unit, as in "1.50 km".
     */
    private static final String FLOAT_TO_STRING = "%.2f %s";
    private static final String KILOMETERS_UNIT = "km";
    /**
     * US liquid gallons per liter.
     */
    private static final double LITERS_TO_US_LIQUID_GALLONS = 0.26417;
    private static final String LITERS_UNIT = "l";
    /**
     * 1 / 1609.344, the number of meters in one mile.
     */
    private static final double METERS_TO_IMPERIAL_MILES = 0.0006213712;
    private static final double METERS_TO_KM = 0.001;
    private static final String MILES_UNIT = "mi.";
    private static final String US_LIQUID_GALLON_UNIT = "US.liq.gal.";

    private ViewUtils() {
    }

    private static final String TAG = ViewUtils.class.getSimpleName();

    public static void displaySnackBar(View view, String messageText, String messageType) {
        // Any view works as the anchor, because Snackbar searches upward for a suitable parent.
        Snackbar snackBar = Snackbar.make(view, messageText, Snackbar.LENGTH_LONG);
        snackBar.setActionTextColor(Color.RED);
        snackBar.setDuration(Snackbar.LENGTH_LONG);

        View snackbarView = snackBar.getView();
        // snackbar_text resolves to the Material library's message view id through resource
        // merging.
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        // The type is matched case-insensitively against the enum's toString. Other types keep the
        // default background.
        if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString().equalsIgnoreCase(messageType)) { // internet error
            snackbarView.setBackgroundColor(Color.DKGRAY);
        }
        snackBar.show();
    }

    /**
     * This method find fragment in fragment manager if found return it otherwise create new one and
     * return
     *
     * @param fragmentManager Fragment manager
     * @param fragmentName    fragment name.
     * @return Fragment.
     */
    private static Fragment findOrCreateFragmentFromFragmentManager(FragmentManager fragmentManager, String fragmentName) {
        // The lookup only finds a fragment if an earlier transition used addTagInTransaction true,
        // because fragmentName is both the tag and the class name.
        Fragment newFragment = fragmentManager.findFragmentByTag(fragmentName); // By tag
        if (newFragment == null) { // If null than create the new fragment instance.
            // fragmentName must be a fully qualified Fragment class name with a constructor the
            // factory can call, or instantiate throws.
            newFragment = fragmentManager.getFragmentFactory().instantiate(ViewUtils.class.getClassLoader(), fragmentName);
        }
        return newFragment;
    }

    /**
     * This method return device action depends upon status.
     * <li>
     * Not installed = "Start Installation" action.
     * Installed = "Complete registration"
     * Partially configured = "Continue"
     * Configured = "Continue"
     *
     * @param status device status for vehicle.
     * @param context context for resources.
     * @param deviceType device type according to which it returns correct string
     */
    public static String getDeviceAction(@Nullable String status, @NonNull Context context, @NonNull String deviceType) {
        String deviceAction;

        // Only a case-insensitive "cam" with BLE support gets the full mapping. Non-BLE cams and
        // every other device type share the same two-way mapping below.
        if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
            if (DeviceUtils.supportFeatureBleConfig()) { // If BLE is supported return proper values
                // With BLE, an empty status yields the "not installed" action string, while the
                // other branches yield the "not installed" state label.
                if (status == null || status.isEmpty()) { // return default
                    deviceAction = context.getResources().getString(R.string.device_not_installed_state_action);
                } else {
                    switch (DeviceState.fromString(status)) {
                        case INSTALLED:
                        case CONFIGURED:
                        case RESETTED:
                            deviceAction = context.getResources().getString(R.string.device_state_continue_action);
                            break;
                        case COMPLETED:
                            deviceAction = context.getResources().getString(R.string.device_completed_state_action);
                            break;
                        // Every state not listed above, including values fromString maps to
                        // something unlisted, falls back to the installation action.
                        default:
                            deviceAction = context.getResources().getString(R.string.device_not_installed_state_action);
                            break;
                    }
                }
            } else {
                if (status == null || status.isEmpty()) { // if NULL or empty
                    deviceAction = context.getResources().getString(R.string.device_not_installed_state);
                } else {
                    switch (DeviceState.fromString(status)) {
                        case INSTALLED:
                            deviceAction = context.getResources().getString(R.string.device_completed_state_action); // "Complete your registration",
                            break;
                        default:
                            deviceAction = context.getResources().getString(R.string.device_not_installed_state_action); // "Start installation"
                            break;
                    }
                }
            }

        } else {
            if (status == null || status.isEmpty()) { // if NULL or empty
                deviceAction = context.getResources().getString(R.string.device_not_installed_state);
            } else {
                switch (DeviceState.fromString(status)) {
                    case INSTALLED:
                        deviceAction = context.getResources().getString(R.string.device_completed_state_action); // "Complete your registration",
                        break;
                    default:
                        deviceAction = context.getResources().getString(R.string.device_not_installed_state_action); // "Start installation"
                        break;
                }
            }
        }
        return deviceAction;
    }

    private static @Nullable
    String getLocalizedDistance(@NonNull String distanceValue, AppConstants.LocalizedUnitSystem localizedUnitSystem) {
        String localizedDistance;
        // Input is in meters. For example, "12345" gives "7.67 mi." for UK or US and "12.35 km"
        // for DE. The default locale may print a decimal comma.
        switch (localizedUnitSystem) { // cases are possible only for distance
            case UK_STANDARD_UNITS:
            case US_STANDARD_UNITS:
                localizedDistance = String.format(Locale.getDefault(), FLOAT_TO_STRING,
                                                  Double.valueOf(distanceValue) * METERS_TO_IMPERIAL_MILES, MILES_UNIT); // Miles (mi)
                break;
            case DE_STANDARD_UNITS:
                localizedDistance = String.format(Locale.getDefault(), FLOAT_TO_STRING,
                                                  Double.valueOf(distanceValue) * METERS_TO_KM, KILOMETERS_UNIT); // (km) Kilometers (K)
                break;
            // A unit system with no case here yields null. A null unit system throws
            // NullPointerException in the switch, which the caller's catch doesn't handle.
            default:
                localizedDistance = null; // "Invalid LocalizedUnitSystem"
                break;
        }
        return localizedDistance;
    }

    /**
     * This method returns the value of the label like distance, liquid volume and ratio in the
     * localized unit. Data sources by server are in metric units.
     * @param dataToBeTransformed data in metric units
     * @param measure for chosen measure
     * @param localizedUnitSystem localized units received from phone
     * @return transformed labels as per their units
     */
    public static @Nullable String getLocalizedLabelContent(@Nullable String dataToBeTransformed, Measure measure,
                                                            AppConstants.LocalizedUnitSystem localizedUnitSystem) {
        String localizedContent;
        // Empty input returns null before any parsing, so it is never logged as a format error.
        if (dataToBeTransformed == null || dataToBeTransformed.isEmpty()) {
            return null;
        }
        // Double.valueOf accepts surrounding whitespace but throws on other text. That is caught
        // here, logged, and turned into null for every measure.
        try {
            switch (measure) {
                case DISTANCE:
                    localizedContent = getLocalizedDistance(dataToBeTransformed, localizedUnitSystem);
                    break;
                case LIQUID_VOLUME:
                    localizedContent = getLocalizedLiquidVolume(dataToBeTransformed, localizedUnitSystem);
                    break;
                case RATIO:
                    // The value isn't scaled, so it must already be a percentage. For example,
                    // "12.5" gives "12.50 %".
                    localizedContent = String.format(Locale.getDefault(), "%.2f %%", Double.valueOf(dataToBeTransformed));
                    break;
                default:
                    localizedContent = null; // "invalid transformation unit"
                    break;
            }
            return localizedContent;
        } catch (NumberFormatException exp) { // Input string may contain incorrect parsable double string
            Log.e(TAG, "Illegal format of telematics data: " + exp.getMessage());
        }
        return null;
    }

    private static @Nullable
    String getLocalizedLiquidVolume(@NonNull String liquidVolume, AppConstants.LocalizedUnitSystem localizedUnitSystem) {
        String localizedLiquidVolume;
        // Input is in liters. For example, "40" gives "40.00 l" for UK and DE, or "10.57
        // US.liq.gal." for US (40 × 0.26417).
        switch (localizedUnitSystem) { // cases are possible only for liquid volume
            case UK_STANDARD_UNITS:
            case DE_STANDARD_UNITS:
                localizedLiquidVolume = String.format(Locale.getDefault(), FLOAT_TO_STRING, Double.valueOf(liquidVolume), LITERS_UNIT); // Liters for both UK and EU
                break;

            case US_STANDARD_UNITS:
                localizedLiquidVolume = String.format(Locale.getDefault(), FLOAT_TO_STRING,
                                                      Double.valueOf(liquidVolume) * LITERS_TO_US_LIQUID_GALLONS, US_LIQUID_GALLON_UNIT); // (gal.US) U.S.Gallon (gal.US)
                break;
            default:
                localizedLiquidVolume = null; // "Invalid LocalizedUnitSystem"
                break;
        }
        return localizedLiquidVolume;
    }

    private static String getName(Vehicle vehicle) {
        String name = null;
        try {
            // The additional detail takes precedence. The plain field is used when the detail is
            // null or when the lookup throws.
            name = vehicle.getAdditionalDetail(AppConstants.VEHICLE_NAME);
            if (name == null && vehicle.getName() != null) {
                name = vehicle.getName();
            }
        } catch (Exception ex) {
            if (vehicle.getName() != null) {
                name = vehicle.getName();
            }
        }
        return name;
    }

    /**
     * Spannable text to use in android TextView
     *
     * @param text String with htmlText
     * @return Spanned htmlText with formatted content
     */
    public static Spanned getSpannedText(String text) {
        Spanned spannedText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is zero, so the combined flags equal FROM_HTML_MODE_COMPACT,
            // which separates block elements with single line breaks instead of blank lines.
            spannedText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY | Html.FROM_HTML_MODE_COMPACT);
        } else {
            spannedText = Html.fromHtml(text);
        }

        return spannedText;
    }

    /**
     * Returns the Transformed vehicle name of the Vehicle.
     *
     * @param vehicle the Vehicle from which the name should be retrieved.
     * @return The Transformed vehicle's name.
     */
    public static String getTransformedVehicleName(Vehicle vehicle) {
        String vehicleName = null;

        if (vehicle == null) {
            return vehicleName;
        }

        String brandName = getVehicleBrandName(vehicle);
        String modelName = getVehicleModelName(vehicle);
        String name = getName(vehicle);

        // Brand and model are used only when both are non-null. Empty strings count as present, so
        // "X" and "" give "X ".
        if (brandName != null && modelName != null) { //Brand name + " " + Model name
            vehicleName = brandName + " " + modelName;
        } else if (name != null) {
            vehicleName = name;
        } else if (vehicle.getId() != null) { // fall back to the vehicle id
            vehicleName = vehicle.getId();
        }
        return vehicleName;
    }

    /**
     * This method return translated device status string which is present as English
     * <li>
     * Not installed -> "Not installed"
     * Installed --> "Complete registration"
     * Configured = "Continue"
     * Installed + Maintenance mode -> "Maintenance" mode
     * Configured + Installed mode -> "Maintenance" mode
     * Installed + Installed mode -> "Installed"
     *
     * @param status          device status for vehicle.
     * @param context         context for resources.
     * @param deviceType device type according to which it returns correct string
     * @param fullDescription If false, the maintenance mode description is appended to the state
     */
    public static String getTranslatedDeviceStatusString(@Nullable String status, @NonNull Context context,
                                                         @NonNull String deviceType, boolean fullDescription) {
        String deviceAction;

        if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
            if (DeviceUtils.supportFeatureBleConfig()) { // If BLE is supported return proper values
                if (status == null || status.isEmpty()) {
                    deviceAction = context.getResources().getString(R.string.device_not_installed_state); // "Not installed",
                } else {
                    switch (DeviceState.fromString(status)) {
                        case INSTALLED:
                            // fullDescription true returns the bare state. False appends a
                            // maintenance label: "disabled" for COMPLETED and "enabled" for the
                            // other listed states.
                            if (fullDescription) {
                                deviceAction = context.getResources().getString(R.string.device_installed_state); // "Installed"
                            } else {
                                deviceAction = context.getResources().getString(R.string.device_installed_state) + " - " +
                                        context.getResources().getString(R.string.maintenance_mode_enabled_label_vehicle_list); // "Installed - Maintenance mode"
                            }
                            break;
                        case CONFIGURED:
                            if (fullDescription) {
                                deviceAction = context.getResources().getString(R.string.device_configured_state); // "Configured"
                            } else {
                                // The short form uses status_configured, not
                                // device_configured_state as the long form does.
                                deviceAction = context.getResources().getString(R.string.status_configured) + " - " +
                                        context.getResources().getString(R.string.maintenance_mode_enabled_label_vehicle_list); // "Configured - Maintenance mode"
                            }
                            break;
                        case COMPLETED:
                            if (fullDescription) {
                                deviceAction = context.getResources().getString(R.string.device_completed_state); // "Completed"
                            } else {
                                deviceAction = context.getResources().getString(R.string.device_completed_state) + " - " +
                                        context.getResources().getString(R.string.maintenance_mode_disabled_label_vehicle_list); // "Completed" with maintenance mode disabled label
                            }
                            break;
                        case RESETTED:
                            if (fullDescription) {
                                deviceAction = context.getResources().getString(R.string.device_resetted_state); // "Resetted"
                            } else {
                                deviceAction = context.getResources().getString(R.string.device_resetted_state) + " - " +
                                        context.getResources().getString(R.string.maintenance_mode_enabled_label_vehicle_list); // "Resetted - Maintenance mode"
                            }
                            break;
                        default:
                            deviceAction = context.getResources().getString(R.string.device_not_installed_state); // "Not installed"
                            break;
                    }
                }
            } else {
                if (status == null || status.isEmpty()) {
                    deviceAction = context.getResources().getString(R.string.device_not_installed_state); // "Not installed",
                } else {
                    // Without BLE, only INSTALLED differs from the default and is shown with the
                    // completed-state label.
                    switch (DeviceState.fromString(status)) {
                        case INSTALLED:
                            deviceAction = context.getResources().getString(R.string.device_completed_state);
                            break;
                        default:
                            deviceAction = context.getResources().getString(R.string.device_not_installed_state); // "Not installed",
                            break;
                    }
                }
            }
        } else {
            if (status == null || status.isEmpty()) {
                deviceAction = context.getResources().getString(R.string.device_not_installed_state); // "Not installed",
            } else {
                switch (DeviceState.fromString(status)) {
                    case INSTALLED:
                        deviceAction = context.getResources().getString(R.string.device_completed_state);
                        break;
                    default:
                        deviceAction = context.getResources().getString(R.string.device_not_installed_state); // "Not installed",
                        break;
                }
            }
        }
        return deviceAction;
    }

    private static String getVehicleBrandName(Vehicle vehicle) {
        String brand = null;
        try {
            // Same precedence as the name: the "brand" detail first, then getBrand() when the
            // detail is null or its lookup throws.
            brand = vehicle.getAdditionalDetail(AppConstants.VEHICLE_BRAND_NAME);
            if (brand == null && vehicle.getBrand() != null) {
                brand = vehicle.getBrand();
            }
        } catch (Exception ex) {
            if (vehicle.getBrand() != null) {
                brand = vehicle.getBrand();
            }
        }
        return brand;
    }

    /**
     * Returns the licenseplate of the Vehicle
     *
     * @param vehicle the Vehicle from which the name should be retrieved.
     * @return The vehicle's licenseplate
     */
    public static String getVehicleLicensePlate(Vehicle vehicle) {
        String licensePlate = null;

        if (vehicle == null) {
            return licensePlate;
        }
        try {
            // The "licensePlate" detail takes precedence over getLicencePlate(). A throwing lookup
            // also falls back to the field.
            licensePlate = vehicle.getAdditionalDetail(AppConstants.VEHICLE_LICENSE_PLATE);
            if (licensePlate == null && vehicle.getLicencePlate() != null) {
                licensePlate = vehicle.getLicencePlate();
            }
        } catch (Exception ex) {
            if (vehicle.getLicencePlate() != null) {
                licensePlate = vehicle.getLicencePlate();
            }
        }
        return licensePlate;
    }

    private static String getVehicleModelName(Vehicle vehicle) {
        String model = null;
        try {
            // The "model" detail takes precedence over getModel(), with the same fallback on null
            // or exception.
            model = vehicle.getAdditionalDetail(AppConstants.VEHICLE_MODEL_NAME);
            if (model == null && vehicle.getModel() != null) {
                model = vehicle.getModel();
            }
        } catch (Exception ex) {
            if (vehicle.getModel() != null) {
                model = vehicle.getModel();
            }
        }
        return model;
    }

    /**
     * Returns the name of the Vehicle or "Not available" if name is null.
     *
     * @param vehicle the Vehicle from which the name should be retrieved.
     * @param context to fetch "Not available" from resources if vehicle does not contain name.
     * @return The vehicle's name.
     */
    public static String getVehicleName(Vehicle vehicle, Context context) {
        String vehicleName = getTransformedVehicleName(vehicle);

        // A null vehicle also lands here and shows the "not available" text.
        return (vehicleName == null ? context.getResources().getString(R.string.not_available) : vehicleName);
    }

    /**
     * Hides the keypad corresponding to the current focused element and the specified activity.
     *
     * @param activity The activity whose keypad should be hidden.
     */
    public static void hideKeypad(Activity activity) {
        if (activity == null) {
            return;
        }

        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        View currentFocus = activity.getCurrentFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (currentFocus != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * This method used for switching fragment.
     *
     * @param fragmentManager         FragmentManager.
     * @param fragmentName            fragment class name.
     * @param viewId                  id of view in which new fragment to be replace.
     * @param addTagInTransaction     boolean flag, true which add tag in replace transaction,
     *                                otherwise no tag.
     * @param fragmentArgs            Bundle data to be send in fragment on it's create.
     * @param addNullValueInBackStack boolean flag , true which add null value in back stack,
     *                                otherwise add fragment name.
     */
    public static void performFragmentTransition(FragmentManager fragmentManager, String fragmentName, int viewId, boolean addTagInTransaction, Bundle fragmentArgs, boolean addNullValueInBackStack) {
        Fragment newFragment = findOrCreateFragmentFromFragmentManager(fragmentManager, fragmentName);
        // A fragment found by tag is reused as is, so the new arguments replace its earlier ones.
        // Null arguments leave the existing ones in place.
        if (fragmentArgs != null) {
            newFragment.setArguments(fragmentArgs);
        }
        startFragmentTransaction(fragmentManager, viewId, newFragment, fragmentName, addTagInTransaction, addNullValueInBackStack);
    }

    public static void setupUI(View view, final Activity activity) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeypad(activity);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // reach the view.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Only children present at this call are covered. Views added later need another call.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView, activity);
            }
        }
    }

    /**
     * Show key pad visible to user on display
     *
     * @param activity activity
     */
    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // This toggles the keyboard, so calling it while the keyboard is shown hides it again.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * This method for backward compatibility to show the message to user as we override the toast ui and look.
     *
     * Use case: If some messages or info has to be displayed to user
     *
     * @param context         : Context
     * @param charSequence    : Char sequence of characters to display
     * @param toastDuration   : Static value of duration to display the UI
     */
    public static void showToast(Context context, CharSequence charSequence, int toastDuration) {
        if (context == null) {
            return;
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        final Toast toast = Toast.makeText(context, charSequence, Toast.LENGTH_LONG);
        // Only API 27 and later take this branch, and there the toast shows once for
        // Toast.LENGTH_LONG and toastDuration is ignored.
        if (sdkVersion > Build.VERSION_CODES.O) { // above SDK 26
            toast.show();
        } else {
            final CountDownTimer toastCountDown;
            // re-show the toast every 5 seconds until toastDuration has elapsed
            toastCountDown = new CountDownTimer(toastDuration, 5000 /*Tick duration*/) {
                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.cancel();
                }
            };
            toast.show();
            toastCountDown.start();

        }
    }

    /**
     * This method is responsible for fragment replace transition.
     *
     * @param fragmentManager         FragmentManager.
     * @param viewId                  id of view in which new fragment to be replace.
     * @param newFragment             fragment to be replaced.
     * @param fragmentTag             Tag(Name) of fragment to be replace.
     * @param addTagInTransaction     boolean flag, true which add tag in replace transaction,
     *                                otherwise no tag.
     * @param addNullValueInBackStack boolean flag , true which add null value in back stack,
     *                                otherwise add fragment name.
     */
    private static void startFragmentTransaction(FragmentManager fragmentManager, int viewId, Fragment newFragment, String fragmentTag, boolean addTagInTransaction, boolean addNullValueInBackStack) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (addTagInTransaction) {
            fragmentTransaction.replace(viewId, newFragment, fragmentTag);
        } else {
            fragmentTransaction.replace(viewId, newFragment);
        }

        // Every transition goes onto the back stack. Back only undoes the replace, and a null name
        // can't be targeted by popBackStack(name, flags).
        if (addNullValueInBackStack) {
            fragmentTransaction.addToBackStack(null);
        } else {
            fragmentTransaction.addToBackStack(fragmentTag);
        }
        // commit() is asynchronous and throws IllegalStateException if the manager has already
        // saved its state.
        fragmentTransaction.commit();
    }

    public enum Measure {
        DISTANCE,
        LIQUID_VOLUME,
        RATIO
    }
}
