/*
 * Tests the Bluetooth permission dialogs of BluetoothUtils: checkPermissions returns false and
 * first shows an info dialog, and once that is confirmed it shows a denied dialog whose negative
 * button leaves the settings dialog closed. Because the dialog flags are static, they are reset
 * before each test. The second test destroys the activity that shows a dialog and checks that the
 * next activity still gets a new dialog.
 */
package com.teldetec.sixsense.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ComponentActivity;

import com.teldetec.sixsense.service.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    private static String latestDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read from the alertTitle view of the appcompat AlertDialog layout.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The dialog flags are static: an earlier screen in the same run may have left them set. */
    @Before
    public void clearDialogFlags() {
        BluetoothUtils.bluetoothDialogOpened = false;
        BluetoothUtils.bluetoothDialogSettingOpened = false;
        BluetoothUtils.markSystemDialogDone();
    }

    @Test
    public void permissionInfoIsShownOnceThenSettingsAreOffered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The first call returns false and shows the permission info dialog.
        assertFalse(BluetoothUtils.checkPermissions(activity, true));
        assertEquals(activity.getString(R.string.dialog_bluetooth_permission_info_title), latestDialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is flushed so that the button's click handling has finished before the next
        // call.
        shadowOf(Looper.getMainLooper()).idle();

        // Since the permission is still missing after the info dialog, the next call shows the
        // denied dialog.
        assertFalse(BluetoothUtils.checkPermissions(activity, true));
        assertEquals(activity.getString(R.string.dialog_bluetooth_permission_denied_title), latestDialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the negative button leaves the settings-dialog flag false.
        assertFalse(BluetoothUtils.isSettingsDialogOpened());
    }

    @Test
    public void aDialogGoneWithItsActivityLetsTheNextActivityShowOne() {
        ActivityController<ComponentActivity> rotated = Robolectric.buildActivity(ComponentActivity.class).setup();
        assertFalse(BluetoothUtils.checkPermissions(rotated.get(), true));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Destroying the activity, as a rotation would, takes its dialog with it, while the static
        // flags stay as they were.
        rotated.destroy();

        assertFalse(BluetoothUtils.checkPermissions(Robolectric.buildActivity(ComponentActivity.class).setup().get(), true));
        // A different dialog object shows that the destroyed dialog did not block a new one.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
    }
}
