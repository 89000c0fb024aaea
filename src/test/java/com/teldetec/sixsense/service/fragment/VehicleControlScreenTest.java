/*
 * Exercises the vehicle control tab with a CAM commissioned to "Van 1". The test instance
 * subscribes to the default EventBus, so onEvent collects each BLEConnectionCommand the screen
 * posts into commands, and unregister removes it after each test. The first test waits for the
 * connect command, posts a connected vehicle status, then taps lock and unlock. The second sets
 * two view states directly and checks where the action button then leads.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.event.BLEConnectionEvent;
import com.teldetec.sixsense.service.event.BLEConnectionEvent.BLEConnectionCommand;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;
import com.teldetec.sixsense.service.presenter.VehicleControlPresenter;
import com.teldetec.sixsense.service.service.CamConfigInterface;
import com.teldetec.sixsense.service.service.CamMaintenanceInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.jalnoro.JalnoRo;
import app.jalnoro.VehicleStatuses;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class VehicleControlScreenTest extends ScreenTest {

    /**
     * Holds commands in the order they were posted. Tests clear it to isolate the commands of one
     * tap.
     */
    final List<BLEConnectionCommand> commands = new ArrayList<>();

    /**
     * EventBus calls this public method, matched by its onEvent name and event type, once the test
     * registers.
     */
    public void onEvent(BLEConnectionEvent event) {
        commands.add(event.getBleConnectionCommand());
    }

    @After
    public void unregister() {
        // Unregistering keeps this instance from receiving events posted after its test has ended.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void connectedVehicleIsLockedAndUnlockedFromItsButtons() {
        enableBluetooth();
        logIn();
        commission("Van 1", "cam", "CAM-5", "Completed");
        // Registration comes before start(), so the connect command posted when the screen opens
        // is caught.
        EventBus.getDefault().register(this);
        start();
        openVehicle("Van 1");
        VehicleControlFragment control = ((VehicleTabFragment) screen()).vehicleControlFragment;
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        // With Bluetooth enabled, showing the control tab makes the screen post CONNECT_BLE.
        await(() -> commands.contains(BLEConnectionCommand.CONNECT_BLE));
        View page = control.getView();
        assertEquals(string(R.string.test_lock_unlock_conn_searching_title), text(page, R.id.vehicle_control_progress_title));

        // A connected status with unlocked doors makes the screen swap the connection progress for
        // the control buttons.
        EventBus.getDefault().post(new ReportVehicleStatusEvent(
                VehicleStatuses.connected(JalnoRo.DoorsState.DOORS_UNLOCKED, JalnoRo.EngineStartState.VEHICLE_START_POSSIBLE),
                null, CamConfigInterface.CamConfigStatus.IDLE, CamMaintenanceInterface.MaintenanceModeStatus.UNKNOWN));
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.vehicleControlContainer).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.connection_progress_container).getVisibility());

        commands.clear();
        // One tap on lock posts two commands: LOCK_DOOR, then IMMOBILIZER_ON.
        tap(page, R.id.vehicleControl_lockDoorsButtonContainer);
        assertEquals(List.of(BLEConnectionCommand.LOCK_DOOR, BLEConnectionCommand.IMMOBILIZER_ON), commands);
        // a second command waits until the first one is answered
        tap(page, R.id.vehicleControl_unlockDoorsButtonContainer);
        // No status answers the lock here, so the unlock tap adds nothing and the count stays 2.
        assertEquals(2, commands.size());
    }

    @Test
    public void actionButtonAfterTheNoInternetErrorTakesTheLaterStatesAction() {
        logIn();
        commission("Van 1", "cam", "CAM-5", "Completed");
        start();
        openVehicle("Van 1");
        VehicleControlFragment control = ((VehicleTabFragment) screen()).vehicleControlFragment;
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        // as the presenter sets them: the internet was lost, later the CAM's configuration was reset
        control.setViewState(VehicleControlPresenter.VehicleControlState.ERROR_NO_INTERNET);
        control.setViewState(VehicleControlPresenter.VehicleControlState.CONFIG_UPDATE_SUCCESS);
        // The button acts for CONFIG_UPDATE_SUCCESS, the later state, and opens
        // DeviceRemovalFragment.
        click(R.id.vehicle_control_progress_action_button);
        assertTrue(screen() instanceof DeviceRemovalFragment);
    }

    /** Touches the control button that the factory put into the given container. */
    private static void tap(View page, int container) {
        // The container's first child is the factory-built button view. The touchable view sits
        // inside that child.
        View button = ((LinearLayout) page.findViewById(container)).getChildAt(0).findViewById(R.id.control_button_container);
        long now = SystemClock.uptimeMillis();
        // Sends a DOWN then an UP at point (1,1) with the same timestamps, so the tap goes through
        // the view's touch handling instead of performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }
}
