/*
 * Robolectric screen tests that log in, commission one device for a vehicle, start the app and
 * open that vehicle's tab screen, then check the details tab and what its device rows and config
 * switch do. The helpers logIn, commission, start, openVehicle, screen, text, await and idle are
 * inherited from ScreenTest. Each test commissions before start() and then waits for asynchronous
 * loading before it reads any view.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teldetec.sixsense.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VehicleDetailScreenTest extends ScreenTest {

    @Test
    public void tabsShowTheDetailsWithDeviceStatesAndOpenTheDevice() {
        logIn();
        // Only the keyholder is commissioned, as Installed, so the CAM has no commissioning; the
        // asserts below expect the keyholder completed and the CAM not installed.
        commission("Van 1", "keyholder", "KH-1", "Installed");
        start();
        openVehicle("Van 1");

        VehicleTabFragment tabs = (VehicleTabFragment) screen();
        assertEquals("Transit Custom", activity.getTitle().toString());
        TabLayout tabBar = activity.findViewById(R.id.bookings_tabBar);
        assertEquals(string(R.string.vehicleTab_controlLabel), tabBar.getTabAt(0).getText().toString());
        assertEquals(string(R.string.vehicleTab_detailsLabel), tabBar.getTabAt(1).getText().toString());
        // The pager opens on index 1, the details tab, not on the control tab at index 0.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // The detail fragment's view is created inside the pager after the tab screen appears, so
        // the test waits for it before reading any field.
        await(() -> tabs.vehicleDetailFragment.getView() != null);
        View details = tabs.vehicleDetailFragment.getView();
        assertEquals("S-SX 101", text(details, R.id.licence_plate));
        assertEquals("Fleet North", text(details, R.id.customer_org_unit));
        // Device states are read only after camStatusLoading turns false, so the asserts below see
        // the loaded CAM state.
        await(() -> !tabs.vehicleDetailFragment.camStatusLoading);
        assertEquals(string(R.string.device_not_installed_state), text(details, R.id.cam_status));
        assertEquals(string(R.string.device_not_installed_state_action), text(details, R.id.cam_action));
        assertEquals(string(R.string.device_completed_state), text(details, R.id.key_holder_status));
        // Without an installed CAM the config switch stays GONE; the second test shows it turning
        // VISIBLE once a CAM is Installed.
        assertEquals(View.GONE, details.findViewById(R.id.switch_config_layout).getVisibility());

        // performClick returns true only when a click listener is set, so this assert also proves
        // the keyholder row is clickable.
        assertTrue(details.findViewById(R.id.key_holder_container).performClick());
        // Runs the queued navigation so that screen() returns the device detail fragment.
        idle();
        DeviceDetailFragment device = (DeviceDetailFragment) screen();
        assertEquals("keyholder", device.getArguments().getString("device_type"));
        assertEquals(string(R.string.kh_installation_complete), text(R.id.kh_check));
    }

    @Test
    public void installedCamShowsTheConfigSwitchWhichSearchesForTheVehicle() {
        // Bluetooth is turned on before anything else so that tapping the switch can start a
        // search for the CAM.
        enableBluetooth();
        logIn();
        commission("Van 1", "cam", "CAM-7", "Installed");
        start();
        openVehicle("Van 1");

        VehicleDetailFragment detail = ((VehicleTabFragment) screen()).vehicleDetailFragment;
        await(() -> detail.getView() != null && !detail.camStatusLoading);
        View details = detail.getView();
        assertEquals(View.VISIBLE, details.findViewById(R.id.switch_config_layout).getVisibility());

        assertTrue(details.findViewById(R.id.switch_config_button).performClick());
        idle();
        // The status text changes to connecting right after the click; the dialog that follows may
        // take up to the larger limit of 30000 passed to await.
        assertEquals(string(R.string.connecting_cam), text(details, R.id.switch_config_status));
        // no CAM in Bluetooth range: the search runs out
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "The vehicle was not found. Move closer to the vehicle and try again.".equals(dialogMessage()), 30000);
        // Once the search has ended, the switch button is visible again so the search can be
        // started another time.
        assertEquals(View.VISIBLE, details.findViewById(R.id.switch_config_button).getVisibility());
    }
}
