/*
 * Checks that VehicleControlButtonFactory.createButton builds a button of the given type with its
 * starting label and icon and attaches it to an empty container only. A second button created for
 * the same container is returned but not added. It then flips the immobilizer button with setState
 * and checks its label, background, icon and active flag. The helpers read the text view and the
 * drawable resource id through the Robolectric shadow.
 */
package com.teldetec.sixsense.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.view.VehicleControlButton;
import com.teldetec.sixsense.service.view.VehicleControlButton.ButtonType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VehicleControlButtonFactoryTest {

    @Test
    public void buttonsStartInTheirStateAndOnlyTheFirstIsAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AppTheme is applied to the activity before any button is inflated from it.
        activity.setTheme(R.style.AppTheme);
        LinearLayout lock = new LinearLayout(activity);
        LinearLayout engine = new LinearLayout(activity);

        // The click listeners do nothing, because only the buttons' state is tested.
        VehicleControlButton lockButton = VehicleControlButtonFactory.createButton(ButtonType.DOOR_LOCK_BUTTON, activity, lock, type -> { });
        VehicleControlButton engineButton = VehicleControlButtonFactory.createButton(ButtonType.IMMOBILIZER_BUTTON, activity, engine, type -> { });
        VehicleControlButton second = VehicleControlButtonFactory.createButton(ButtonType.DOOR_UNLOCK_BUTTON, activity, lock, type -> { });

        assertSame(lockButton, lock.getChildAt(0));
        // The lock container already held a button, so the unlock button was not added, yet it was
        // still built with its own label.
        assertEquals(1, lock.getChildCount());
        assertEquals(activity.getString(R.string.vehicleControl_lockDoorsActionLabel), label(lockButton));
        assertEquals(activity.getString(R.string.vehicleControl_unlockDoorsActionLabel), label(second));
        // the immobilizer starts disabled, with the disabled icon
        assertEquals(activity.getString(R.string.vehicleControl_disableImmobilizerActionLabel), label(engineButton));
        assertEquals(R.drawable.vehicle_control_inactive_engine, icon(engineButton));
        assertFalse(engineButton.isActive());

        // After setState(false, true) the label reads enable immobilizer and the icon is the
        // inactive action icon; the later setState(true, true) makes isActive true.
        engineButton.setState(false, true);
        assertEquals(activity.getString(R.string.vehicleControl_enableImmobilizerActionLabel), label(engineButton));
        // enabled, it gets back the pressed feedback that its disabled start took away
        assertNotNull(engineButton.findViewById(R.id.control_button_container).getBackground());
        assertEquals(R.drawable.vehicle_control_inactive_immo_action_icon, icon(engineButton));
        engineButton.setState(true, true);
        assertTrue(engineButton.isActive());
        assertEquals(R.drawable.vehicle_control_active_immo_action_icon, icon(engineButton));
    }

    private static String label(VehicleControlButton button) {
        return ((TextView) button.findViewById(R.id.control_button_text)).getText().toString();
    }

    private static int icon(VehicleControlButton button) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, so icons can
        // be compared with R.drawable ids.
        return Shadows.shadowOf(((android.widget.ImageView) button.findViewById(R.id.control_button_icon)).getDrawable()).getCreatedFromResId();
    }
}
