/*
 * Builds vehicle control buttons for door unlock, door lock and immobilizer. createButton
 * dispatches on the type to a builder, which fills a VehicleControlButton.Config with label
 * strings and drawables for the active, inactive and disabled states. addButton then constructs
 * and configures the button and attaches it to the layout, and the builder sets an initial state.
 * A null activity, or a type with no builder, yields null.
 */
package com.teldetec.sixsense.service.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.view.VehicleControlButton;

public final class VehicleControlButtonFactory {
    /**
     * The constructor is private, so it is reachable only from inside this class. It logs an error
     * but does not throw.
     */
    private VehicleControlButtonFactory() {
        Log.e(VehicleControlButtonFactory.class.getSimpleName(),
                "This class is a static factory and should never be instantiated!");
    }

    public static VehicleControlButton createButton(VehicleControlButton.ButtonType type, Activity activity,
                                                    LinearLayout linearLayout,
                                                    VehicleControlButton.VehicleControlButtonListener listener) {
        VehicleControlButton controlButton = null;
        switch (type) {
            case DOOR_UNLOCK_BUTTON:
                controlButton = createUnlockButton(activity, linearLayout, listener);
                break;
            case DOOR_LOCK_BUTTON:
                controlButton = createLockButton(activity, linearLayout, listener);
                break;
            case IMMOBILIZER_BUTTON:
                controlButton = createEngineButton(activity, linearLayout, listener);
                break;
            // Types without a builder leave controlButton null, so callers must handle a null
            // result.
            default:
        }
        return controlButton;
    }

    private static VehicleControlButton createEngineButton(Activity activity, LinearLayout linearLayout,
                                                           VehicleControlButton.VehicleControlButtonListener listener) {
        // Resources come from the activity, so without one no button is built.
        if (activity != null) {
            // define the config for the engine button
            VehicleControlButton.Config configButtonEngine = new VehicleControlButton.Config();
            configButtonEngine.type = VehicleControlButton.ButtonType.IMMOBILIZER_BUTTON;
            configButtonEngine.listener = listener;
            // The active label is the disable action and the inactive label is the enable action.
            // The disabled state reuses the disable-action label.
            configButtonEngine.activeText = activity.getResources().getString(R.string.vehicleControl_disableImmobilizerActionLabel);
            configButtonEngine.inactiveText = activity.getResources().getString(R.string.vehicleControl_enableImmobilizerActionLabel);
            configButtonEngine.disabledText = activity.getResources().getString(R.string.vehicleControl_disableImmobilizerActionLabel);
            configButtonEngine.activeImage = R.drawable.vehicle_control_active_immo_action_icon;
            configButtonEngine.inactiveImage = R.drawable.vehicle_control_inactive_immo_action_icon;
            // This is the only state whose drawable differs from the action icons.
            configButtonEngine.disabledImage = R.drawable.vehicle_control_inactive_engine;

            VehicleControlButton controlButton = addButton(activity, configButtonEngine, linearLayout);
            // Both setState arguments are false here, whereas the door buttons pass true as the
            // second argument.
            controlButton.setState(false, false);

            return controlButton;
        }
        return null;
    }

    private static VehicleControlButton createUnlockButton(Activity activity, LinearLayout linearLayout,
                                                           VehicleControlButton.VehicleControlButtonListener listener) {
        if (activity != null) {
            VehicleControlButton.Config configButtonUnlockDoors = new VehicleControlButton.Config();
            configButtonUnlockDoors.type = VehicleControlButton.ButtonType.DOOR_UNLOCK_BUTTON;
            configButtonUnlockDoors.listener = listener;
            configButtonUnlockDoors.activeText = activity.getResources().getString(R.string.vehicleControl_unlockDoorsActionLabel);
            // All three states share one label and one icon, so the unlock button looks the same
            // in every state.
            configButtonUnlockDoors.inactiveText = activity.getResources().getString(R.string.vehicleControl_unlockDoorsActionLabel);
            configButtonUnlockDoors.disabledText = activity.getResources().getString(R.string.vehicleControl_unlockDoorsActionLabel);
            configButtonUnlockDoors.activeImage = R.drawable.vehicle_control_unlock_doors_action_icon;
            configButtonUnlockDoors.inactiveImage = R.drawable.vehicle_control_unlock_doors_action_icon;
            configButtonUnlockDoors.disabledImage = R.drawable.vehicle_control_unlock_doors_action_icon;

            VehicleControlButton controlButton = addButton(activity, configButtonUnlockDoors, linearLayout);
            controlButton.setState(false, true);

            return controlButton;
        }
        return null;
    }

    private static VehicleControlButton createLockButton(Activity activity, LinearLayout linearLayout,
                                                         VehicleControlButton.VehicleControlButtonListener listener) {
        if (activity != null) {
            VehicleControlButton.Config configButtonLockDoors = new VehicleControlButton.Config();
            configButtonLockDoors.type = VehicleControlButton.ButtonType.DOOR_LOCK_BUTTON;
            configButtonLockDoors.listener = listener;
            configButtonLockDoors.activeText = activity.getResources().getString(R.string.vehicleControl_lockDoorsActionLabel);
            configButtonLockDoors.inactiveText = activity.getResources().getString(R.string.vehicleControl_lockDoorsActionLabel);
            // As with unlock, the lock button shows the same text and icon in every state.
            configButtonLockDoors.disabledText = activity.getResources().getString(R.string.vehicleControl_lockDoorsActionLabel);
            configButtonLockDoors.activeImage = R.drawable.vehicle_control_lock_doors_action_icon;
            configButtonLockDoors.inactiveImage = R.drawable.vehicle_control_lock_doors_action_icon;
            configButtonLockDoors.disabledImage = R.drawable.vehicle_control_lock_doors_action_icon;

            VehicleControlButton controlButton = addButton(activity, configButtonLockDoors, linearLayout);
            controlButton.setState(false, true);

            return controlButton;
        }
        return null;
    }

    private static VehicleControlButton addButton(Activity activity, VehicleControlButton.Config controlButtonConfig,
                                                  LinearLayout linearLayout) {
        VehicleControlButton controlButton = new VehicleControlButton(activity);
        // The button is configured before it can be attached, so it is already set up when it
        // enters the layout.
        controlButton.configure(controlButtonConfig);

        // The view is added only if the layout is empty. A button built for a layout that already
        // has a child is returned configured but unattached, and the caller must add it.
        if (linearLayout.getChildCount() == 0) {
            linearLayout.addView(controlButton);
        }
        return controlButton;
    }
}
