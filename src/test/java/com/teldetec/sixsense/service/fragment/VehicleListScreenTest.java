/*
 * Robolectric tests of the vehicle list screen: loading the vehicles, filtering them by typed
 * words, reloading by pull-to-refresh, opening a vehicle and logging out. Pull-to-refresh is
 * started by reading the private listener field of SwipeRefreshLayout and calling onRefresh on it,
 * so no gesture is needed. The second test pulls twice while the first reload is still pending and
 * expects the list that comes from the later request. Each test calls logIn before start and waits
 * for the adapter to hold three vehicles.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teldetec.sixsense.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VehicleListScreenTest extends ScreenTest {

    @Test
    public void listIsSearchedRefreshedAndOpensTheVehicle() {
        logIn();
        start();
        VehicleListFragment list = (VehicleListFragment) screen();
        assertEquals(string(R.string.main_vehicle_list_screen_title), activity.getTitle().toString());
        // The list loads asynchronously, so the test waits until all three vehicles are in the
        // adapter.
        await(() -> list.adapter.getCount() == 3);
        // A null convertView makes the adapter inflate a new row, which is then read like a
        // visible one.
        View row = list.adapter.getView(0, null, list.getListView());
        assertEquals("Transit Custom", text(row, R.id.vehicle_name));
        assertEquals("S-SX 101", text(row, R.id.licence_plate));
        assertEquals("Fleet North", text(row, R.id.customer_org_unit));
        // No device is commissioned yet, so the first row's CAM status is uninstalled.
        assertEquals(string(R.string.status_uninstalled), text(row, R.id.cam_status));

        EditText search = activity.findViewById(R.id.search_input);
        // A word counts once a space follows it. "north " matches 2 of the 3 vehicles, and adding
        // "202" narrows this to 1, so all the words must match.
        search.setText("north ");
        assertEquals(2, list.adapter.getCount());
        search.setText("north 202 ");
        assertEquals(1, list.adapter.getCount());
        search.setText("nowhere ");
        // A filter that matches nothing shows the empty-list text and hides the swipe_refresh
        // layout that holds the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_empty_list).getVisibility());
        assertEquals(string(R.string.filter_empty_list), text(R.id.filter_empty_list));
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_refresh).getVisibility());
        // The clear button removes the filter, so all 3 vehicles show again.
        click(R.id.clear);
        assertEquals(3, list.adapter.getCount());

        // A CAM installed elsewhere shows after pulling down.
        commission("Car 2", "cam", "CAM-2", "Installed");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
        // The field name mListener belongs to SwipeRefreshLayout itself, so this line depends on
        // that library's internals.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // isRefreshing turning false marks the end of the reload.
        await(() -> !refresh.isRefreshing());
        // Only Car 2 matches "maintenance ", and only after the reload has brought in its new CAM
        // commissioning.
        search.setText("maintenance ");
        assertEquals(1, list.adapter.getCount());
        assertEquals("Car 2", list.adapter.getItem(0).getAdditionalDetail("name"));

        openVehicle("Car 2");
        assertTrue(screen() instanceof VehicleTabFragment);
        // Opening a vehicle also stores it as the current vehicle in storage.
        assertEquals("Car 2", storage.getCurrentVehicle().getAdditionalDetail("name"));
    }

    @Test
    public void aReloadWhileTheLastIsPendingShowsTheNewerList() {
        logIn();
        start();
        VehicleListFragment list = (VehicleListFragment) screen();
        await(() -> list.adapter.getCount() == 3);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        // The first reload is still pending when Car 2 is commissioned and the second pull starts,
        // so only the second request can include it.
        pull.onRefresh();
        // a CAM installed elsewhere before the second pull; both lists arrive after it
        commission("Car 2", "cam", "CAM-2", "Installed");
        pull.onRefresh();
        await(() -> !refresh.isRefreshing());
        ((EditText) activity.findViewById(R.id.search_input)).setText("maintenance ");
        // A result of 1 shows that the adapter ended with the newer list, whatever order the two
        // answers arrived in.
        assertEquals(1, list.adapter.getCount());
        assertEquals("Car 2", list.adapter.getItem(0).getAdditionalDetail("name"));
    }

    @Test
    public void logoutReturnsToLogin() {
        logIn();
        start();
        // Logout is taken from the options menu and must be confirmed in a dialog before it
        // happens.
        shadowOf(activity).clickMenuItem(R.id.logout);
        idle();
        assertEquals(string(R.string.navigation_dialog_logout), dialogMessage());
        press(YES);
        await(() -> screen() instanceof LoginFragment);
        // Besides showing the login screen, logout clears the logged-in flag in storage.
        assertFalse(storage.isUserLoggedIn());
    }
}
