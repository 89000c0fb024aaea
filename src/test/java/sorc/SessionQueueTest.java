/*
 * Checks the real BleSessionLayer's service grant queue. Connecting while the test holds
 * SyncLock.LOCK leaves the session unconnected, so grant requests pile up in the queue. With
 * queueLimit set to 2, the listener must receive SG_QUEUE_LIMIT_REACHED on the second request and
 * nothing before it. The connection is closed only after the lock is released.
 */
package sorc;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ble.BleSessionLayer;
import ble.Connection;
import ble2.SyncLock;

/** The real session layer holds requests until it is connected and reports its queue limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionQueueTest {

    @Test
    public void queueLimitIsReported() {
        Context app = RuntimeEnvironment.getApplication();
        List<BleEvents.ErrorCode> errors = new CopyOnWriteArrayList<>();
        BleConfig config = new BleConfig();
        // A limit of 2 lets the limit be reached after just two requests.
        config.queueLimit = 2;
        BleSessionLayer session = new BleSessionLayer(app, new Connection.Listener() {
            // Only errors are recorded; the other callbacks are not checked here.
            public void onError(BleEvents.ErrorCode err) { errors.add(err); }
            public void onRssi(int rssi) { }
            public void onStateChanged(BleEvents.ConnectionState newState, BleEvents.ConnectionError error) { }
            public void onBulkMessage(BulkMetadata metadata) { }
            public void onDeviceEvent(short eventId, BleEvents.GrantResult result, String payload) { }
        }, config);
        // Holding the shared lock keeps the link layer's thread from connecting meanwhile.
        synchronized (SyncLock.LOCK) {
            // Any fixed address works, because the link layer cannot connect while the lock is
            // held.
            session.connect(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                    .getRemoteDevice("00:11:22:33:AA:BB"), LeaseToken.getDemoLeaseToken(), new LeaseTokenBlob());
            // The first request is queued with no error.
            session.requestServiceGrant((short) 1);
            assertEquals(List.of(), errors);
            session.requestServiceGrant((short) 2);
            // The second request hits the limit, and the error reaches the listener before
            // requestServiceGrant returns.
            assertEquals(List.of(BleEvents.ErrorCode.SG_QUEUE_LIMIT_REACHED), errors);
        }
        // Called outside the synchronized block, so the link layer's thread is no longer held back
        // while closing.
        session.closeConnection();
    }
}
