package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import ble2.BleUtils;
import ble2.SyncLock;
import logging.SdkLog;
import sorc.BleConfig;
import sorc.BleEvents.ErrorCode;
import sorc.GattUuids;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleConnectionLayer implements Transport
{
	private static final String TAG = BleConnectionLayer.class.getSimpleName();

	// Delays between connection attempts, the last one is used for all further attempts.
	private static final long BACKOFF_DELAYS_MS[] = { 100, 1000, 2000, 5000 };

	enum CommandType { CMD_CONNECT, CMD_DISCONNECT, CMD_SEND, CMD_CONFIRM_SEND }

	/**
	 * Status codes after which tryRecover() refreshes the remote device cache before retrying.
	 */
	private enum GattError {
		GATT_ERROR(0x85),
		GATT_INTERNAL_ERROR(0x81),
		BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED(0x3e),
		GATT_BUSY(0x84);

		private int errorCode;

		GattError(int code) {
			this.errorCode = code;
		}

		public int code() {
			return this.errorCode;
		} 
	}

	private class Command {
		private CommandType command = CommandType.CMD_CONNECT;
		private byte[] payload = null;
		private long executeAt = 0;

		Command(CommandType command) {
			this.command = command;
		}
		Command(CommandType command, long executeAt) {
			this.command = command;
			this.executeAt = executeAt;
		}
		Command(byte[] payload) {
			this.command = CommandType.CMD_SEND;
			this.payload = payload;
		}
	}


	private class CommandRunner implements Runnable
	{
		private void handleConnect()
		{
			if(state == TransportState.DISCONNECTED) {
				// This is the same deadline that tryRecover() uses. Once it has passed, the runner
				// loop ends and no error is reported from here.
				if(System.currentTimeMillis() > connectStartTime + config.getConnectTimeout()) {
					running = false;
					return;
				}

				openConnection();
				lastActivityTime = System.currentTimeMillis();
			}
		}

		private void handleDisconnect()
		{
			if(state == TransportState.CONNECTING || state == TransportState.CONNECTED) {
				disconnect();
			}
		}

		private void handleSend(Command c)
		{
			if(state == TransportState.CONNECTED) {
				// While a write is outstanding the send is re-queued at the tail, behind the
				// CMD_CONFIRM_SEND that will clear the flag; the 50 ms pause keeps the loop from
				// spinning. Sends arriving when not CONNECTED are dropped.
				if(writePending) {
					commandQueue.offer(c);
					try {
						Thread.sleep(50);
					} catch(InterruptedException e) {
					}
				} else {
					// Cleared only by CMD_CONFIRM_SEND, which onCharacteristicWrite() queues, so
					// at most one characteristic write is in flight.
					writePending = true;
					writeData(c.payload);
					if(gatt != null && config.isRssiEnabled()) {
						try {
							gatt.readRemoteRssi();
						} catch(Exception e) {
							SdkLog.error(TAG, e);
						}
					}
				}
			}
		}

		private void confirmSend()
		{
			writePending = false;
			if(listener != null)
				listener.onWriteComplete();
		}

		@Override
		public void run()
		{
			Command c;
			long sleepTime;

			lastActivityTime = 0;

			// Run main loop of the BLE connection layer
			while(running) {
				sleepTime = 0;
				try {
					c = commandQueue.poll(500, TimeUnit.MILLISECONDS);
					if(loopDelayMs > 0)
						Thread.sleep(loopDelayMs);
				} catch(InterruptedException e) { // SUPPRESS CHECKSTYLE
					continue;
				}

				synchronized(stateLock) {
					if(c == null) {
						// Woke up because no further commands arrived in time
						// -> Check if we timed out, either on the Android OS GATT
						//    disconnect or on a connection start ...
						if(state == TransportState.DISCONNECTING) {
							SdkLog.debug(TAG, "Timeout while waiting on Android OS GATT disconnect, forcing GATT close.");
							finalizeDisconnect();
						} else if(state == TransportState.CONNECTING &&
										System.currentTimeMillis() - lastActivityTime > 5 * 1000) {
							SdkLog.debug(TAG, "Timeout while waiting on an Android OS GATT callback, aborting connection attempt.");
							if( !tryRecover(0)) {
								listener.onError(ErrorCode.DEVICE_ERROR);
							}
						}
						continue;
					}

					if(System.currentTimeMillis() < c.executeAt) {
						// Has execution time, but not yet reached, wait and put
						// back in queue ...
						SdkLog.debug(TAG, "Queued command needs delay ...");
						try {
							commandQueue.put(c);  // This should be a no blocker, thanks to BQ!
						} catch(InterruptedException e1) {
							SdkLog.debug(TAG, "Sleep interrupted.");
						}
						// The sleep happens after the lock is released, so GATT callbacks are not
						// held up while a delayed command waits. The command goes back to the tail
						// of the queue and is checked again on a later pass.
						sleepTime = 100;
					} else {
						SdkLog.verbose(TAG, "Async processing command " + c.command.name());
						switch(c.command) {
							case CMD_CONNECT:
								handleConnect();
								break;
							case CMD_DISCONNECT:
								handleDisconnect();
								break;
							case CMD_SEND:
								handleSend(c);
								break;
							case CMD_CONFIRM_SEND:
								confirmSend();
								break;
							default:
								// Do nothing ...
						}
					}
				}
				if(sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch(InterruptedException e1) {
						SdkLog.verbose(TAG, "Sleep interrupted.");
					}
				}
			}

			SdkLog.debug(TAG, "Leaving runner ...");
		}
	}

	private BleConfig config;
	private TransportState state = TransportState.DISCONNECTED;

	// GATT & Android API specific handles, callback(s) etc ...
	private Context context;
	private BluetoothDevice device;
	private BluetoothGatt gatt = null;
	private BluetoothGattCharacteristic writeCharacteristic;

	// Connection recovery handling
	private long connectStartTime = 0;
	private int connectAttempts = 0;

	// User space & app specific callback(s) + UUID(s)
	private TransportListener listener;
	private GattUuids uuids;

	/**
	 * Payload bytes per write, not the ATT MTU; onMtuChanged() replaces it.
	 */
	private int mtu = 20;
	private LinkedBlockingQueue<Command> commandQueue = new LinkedBlockingQueue<>();
	private boolean writePending = false;
	private long lastActivityTime = 0;
	private int loopDelayMs;
	private final Object stateLock = SyncLock.LOCK;
	private boolean running = true;


	/**
	 * Callback fired by the BT subsystem for GATT events of the remote side
	 */
	private BluetoothGattCallback callback = new BluetoothGattCallback()
	{
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
				characteristic)
		{
			try {
				super.onCharacteristicChanged(gatt, characteristic);
			} catch(Exception e) {
				SdkLog.error(TAG, e);
			}

			synchronized(stateLock) {
				SdkLog.verbose(TAG, "Got characteristic change notification : " +
								characteristic.getUuid().toString());
				if(listener != null) {
					SdkLog.verbose(TAG, "Incoming payload = " + BleUtils.toHex(characteristic.getValue(), false));
					listener.onDataReceived(characteristic.getValue());
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic cha,
																			int status)
		{
			SdkLog.verbose(TAG, "onWrite() done");
			try {
				super.onCharacteristicWrite(gatt, cha, status);
			} catch(Exception e) {
				SdkLog.debug(TAG, "Error : " + e.getMessage());
			}

			synchronized(stateLock) {
				commandQueue.offer(new Command(CommandType.CMD_CONFIRM_SEND));
			}
		}


		private void handleGattError(int status, int newState)
		{
			String statusString = Integer.toString(status);

			if(status == 19) {
				statusString = "REMOTE_DEVICE_FORCE_DISCONNECT";
			} else if (status == 34){//0x22
			    statusString = "BLE_HCI_RESPONSE_TIMEOUT";
			}

			SdkLog.debug(TAG, String.format(Locale.US,
							"GATT Reported new status %s with new state %d", statusString, newState));

			// Remote forced disconnect and HCI response timeout are treated as final: no recovery
			// is tried, whatever the current state.
			if(status == 19 || status == 34) {
				if(state == TransportState.DISCONNECTING) {
					finalizeDisconnect();
				} else {
					disconnect();
				}

				listener.onError(ErrorCode.DEVICE_ERROR);
				return;
			}

			switch(state) {
				// Falls through to report the error only when tryRecover() did not schedule a
				// retry.
				case CONNECTING:
					if(tryRecover(status)) {
						return;
					}
					// Do not break here to allow the error to be thrown (if recovery fails)
					// SUPPRESS CHECKSTYLE
				case DISCONNECTED:
					// Either throw an error or just ignore it (after being disconnected)
					listener.onError(ErrorCode.DEVICE_ERROR);
					break;
				case CONNECTED:
					// If the link is already down, only the GATT needs closing. Otherwise
					// disconnect first and finish in the later state callback or the runner's
					// timeout.
					if(newState == BluetoothGatt.STATE_DISCONNECTED) {
						finalizeDisconnect();
					} else {
						disconnect();
					}
					break;
				case DISCONNECTING:
					// Finish up and send notification upwards
					finalizeDisconnect();
					break;
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			SdkLog.debug(TAG, String.format(Locale.US,
							"BT reports connection state change: status = %d, new state = %d",
							status, newState));

			lastActivityTime = System.currentTimeMillis();

			try {
				super.onConnectionStateChange(g, status, newState);
			} catch(Exception e) {
				SdkLog.error(TAG, e);
			}

			synchronized(stateLock) {
				// After finalizeDisconnect() or tryRecover() the state is DISCONNECTED; late
				// callbacks from a closed GATT are ignored so they cannot restart discovery.
				if(state == TransportState.DISCONNECTED) {
					return;
				}

				gatt = g;

				if(status == BluetoothGatt.GATT_SUCCESS) {
					if(newState == BluetoothGatt.STATE_CONNECTED) {
						discoverServices();
					} else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
						// If state transitions to disconnected due to e.g. calling g.disconnect(),
						// then handle this here, since it's not an error.
						finalizeDisconnect();
					}
				} else {
					// Something went wrong, try to recover or report the error.
					handleGattError(status, newState);
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
																	int status)
		{
			try {
				super.onDescriptorWrite(gatt, descriptor, status);
			} catch(Exception e) {
				SdkLog.error(TAG, e);
			}

			synchronized(stateLock) {
				SdkLog.debug(TAG, "Descriptor written status = " + status);
				lastActivityTime = System.currentTimeMillis();
				writePending = false;
				setConnected();
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			try {
				super.onMtuChanged(gatt, mtu, status);
			} catch(Exception e) {
				SdkLog.error(TAG, e);
			}

			// Example: an ATT MTU of 23 leaves 20 payload bytes, the same as the initial value of
			// the mtu field.
			BleConnectionLayer.this.mtu = mtu - 3;  //minus Opcode (1) + Handle (2)
			lastActivityTime = System.currentTimeMillis();

			SdkLog.debug(TAG, String.format(Locale.US,
							"Android onMtuChanged() callback, new mtu=%d, sorcStatus=%d",
							BleConnectionLayer.this.mtu, status));
			if(status == BluetoothGatt.GATT_SUCCESS) {
				setupNotifications();
			} else {
				// A failed MTU negotiation aborts the connection rather than falling back to the
				// current size.
				disconnect();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			super.onReadRemoteRssi(gatt, rssi, status);
			if(config.isRssiEnabled() && listener != null) {
				listener.onRssi(rssi);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			try {
				super.onServicesDiscovered(gatt, status);
			} catch(Exception e) {
				SdkLog.debug(TAG, "Error: " + e.getMessage());
			}

			SdkLog.debug(TAG, "Received onServicesDiscovered() in callback from Android, now requesting default MTU size 155 ...");
			lastActivityTime = System.currentTimeMillis();
			// A failed discovery status is not handled here; the runner's 5 s activity timeout in
			// CONNECTING picks it up.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				// If the request cannot be issued, the current mtu is kept and setup continues
				// here. Otherwise onMtuChanged() continues it.
				if(!requestMtu(config.getRequestedMtu())) {
					SdkLog.debug(TAG, String.format(Locale.US,
									"MTU request failed (API Level 21+), using default MTU size %d",
									getMtu()));
					setupNotifications();
				}
			}
		}
	};

	BleConnectionLayer(Context context, BluetoothDevice device, BleConfig config)
	{
		this.context = context;
		this.device = device;
		this.config = config;
		this.uuids = GattUuids.DEFAULT;
		this.loopDelayMs = this.config.getLoopDelay();

		// The runner starts at once and idles on the queue until open() posts CMD_CONNECT.
		new Thread(new CommandRunner()).start();
	}

	/**
	 * "Private" disconnect handling to actually disconnect gatt link
	 */
	private void disconnect()
	{
		synchronized(stateLock) {
			if(this.state == TransportState.DISCONNECTING ||
							this.state == TransportState.DISCONNECTED) {
				// Already in a disconnecting stage, so ignore this call ...
				return;
			}

			// Pending sends and delayed reconnects are discarded so nothing reopens the link while
			// disconnecting.
			this.commandQueue.clear();
			this.state = TransportState.DISCONNECTING;

			if(gatt != null) {
				SdkLog.debug(TAG, "BleConnectionLayer::disconnect()");
				try {
					this.gatt.disconnect();
				} catch(Exception e) {
					SdkLog.error(TAG, e);
				}
			} else {
				// With no GATT there is no callback to wait for, so the disconnect completes at
				// once.
				this.state = TransportState.DISCONNECTED;
				this.listener.onDisconnected();
			}
		}
	}

	private void setupNotifications()
	{
		if(state == TransportState.CONNECTING) {
			SdkLog.debug(TAG, "Now setting up characteristic notification for all services ...");
			try {
				// Only the service matching uuids.getServiceUuid() is set up. If none matches, or
				// its notification cannot be enabled, the state stays CONNECTING until the
				// runner's 5 s timeout.
				for(BluetoothGattService service : gatt.getServices()) {
					if(service.getUuid().equals(this.uuids.getServiceUuid())) {
						this.writeCharacteristic = service.getCharacteristic(uuids.getWriteCharacteristicUuid());
						if(enableNotification(service.getCharacteristic(uuids.getNotifyCharacteristicUuid()), true)) {
							setConnected();
						}
					}
				}
			} catch(Exception e) {
				SdkLog.error(TAG, e);
				disconnect();
			}
		}
	}

	/** Discover BLE services of remote peer */
	private void discoverServices()
	{
		if(state == TransportState.CONNECTING) {
			SdkLog.debug(TAG, "BLE connection established, now discovering services ...");
			try {
				if( !gatt.discoverServices()) {
					if( !tryRecover(0)) {
						// Could not recover from last error, so throw an error ...
						this.listener.onError(ErrorCode.DEVICE_ERROR);
					}
				}
			} catch(Exception e) {
				SdkLog.error(TAG, e);
				this.listener.onError(ErrorCode.DEVICE_ERROR);
			}
		}
	}

	/**
	 * Finalizes the disconnection: closes the GATT, stops the command runner and
	 * notifies the listener.
	 */
	private void finalizeDisconnect()
	{
		synchronized(stateLock) {
			SdkLog.debug(TAG, "Finalizing disconnect");

			if(gatt != null) {
				try {
					SdkLog.debug(TAG, "Closing GATT");
					gatt.close();
				} catch(Exception e) {
					SdkLog.debug(TAG, "Error : " + e.getMessage());
				}
			}

			this.state = TransportState.DISCONNECTED;
			this.gatt = null;
			// Ends the command runner thread, so this instance processes no further commands after
			// a completed disconnect.
			this.running = false;
			this.listener.onDisconnected();
		}
	}


	private void openConnection()
	{
		synchronized(stateLock) {
			SdkLog.info(TAG, "openConnection()");

			this.state = TransportState.CONNECTING;

			// connectGatt(..., transport) is looked up via reflection; TRANSPORT_LE selects LE.
			Method connectGattMethod = null;
			// A failed lookup leaves connectGattMethod null. Invoking it then throws
			// NullPointerException, which the catch below routes into recovery.
			try {
				connectGattMethod = this.device.getClass().getMethod("connectGatt", Context.class, boolean.class,
								BluetoothGattCallback.class, int.class);
			} catch(NoSuchMethodException ex) {
				SdkLog.error(TAG, ex);
			}

			try {
				gatt = (BluetoothGatt)connectGattMethod.invoke(this.device, context, false,
								callback, BluetoothDevice.TRANSPORT_LE);
				// Short pause before calling connect()
				try {
					Thread.sleep(20);
				} catch(InterruptedException e) {
					SdkLog.verbose(TAG, "Got interrupted while sleeping before gatt.connectAsync() !!");
				}
				SdkLog.debug(TAG, "Calling gatt.connectAsync() for SDK > 21");
				gatt.connect();
			} catch(NullPointerException | IllegalAccessException | IllegalArgumentException |
							InvocationTargetException ex) {
				SdkLog.error(TAG, ex);

				// Status 0 matches none of the GattError codes, so this retry does not refresh the
				// device cache.
				if( !tryRecover(0)) {
					// Could not recover from last error, so throw an error ...
					this.listener.onError(ErrorCode.DEVICE_ERROR);
				}
			}
		}
	}

	/**
	 * Returns false if the method is missing, fails or throws.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt)
	{
		try {
			// Android API for this is private, so use reflection here ...
			Method m = gatt.getClass().getMethod("refresh");
			if(m != null) {
				return (Boolean)m.invoke(gatt);
			}
		} catch(Exception e) {
			// Consume ...
			SdkLog.warn(TAG, "An exception occurred while refreshing device cache.");
		}

		return false;
	}


	// NOTE: This requires Android SDK API Level 21 (written for Lollipop)
	private boolean requestGattMtu(BluetoothGatt gatt, int requestedMtu)
	{
		SdkLog.debug(TAG, String.format(Locale.US,
						"Requesting new MTU size from GATT: %d", requestedMtu));
		try {
			return gatt.requestMtu(requestedMtu);
		} catch(Exception ex) {
			SdkLog.error(TAG, ex);
			return false;
		}
	}

	/**
	 * Retries only from CONNECTING. Returns false otherwise, or when the deadline would be passed,
	 * leaving the caller to report the error.
	 */
	private boolean tryRecover(int lastStatusCode)
	{
		synchronized(stateLock) {
			if(state != TransportState.CONNECTING) {
				return false;
			}

			SdkLog.debug(TAG, "Trying to recover  ...");
			long delay;

			this.connectAttempts++;

			// Refresh the device cache after a GATT error, internal error, failed
			// connection establishment or busy GATT, while the GATT is still open.
			if(lastStatusCode == GattError.GATT_ERROR.code() ||
							lastStatusCode == GattError.GATT_INTERNAL_ERROR.code() ||
							lastStatusCode == GattError.BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED.code()
							|| lastStatusCode == GattError.GATT_BUSY.code()) {
				SdkLog.verbose(TAG, String.format(Locale.US, "Refreshing device cache after code %d",
								lastStatusCode));
				refreshDeviceCache(this.gatt);
			}

			if(this.gatt != null) {
				try {
					this.gatt.disconnect();
					// The lock is held during this pause, so GATT callbacks wait until the old
					// connection is closed.
					Thread.sleep(100);
					this.gatt.close();
				} catch(Exception e) {
					SdkLog.verbose(TAG, "Close GATT Failed");
				}
			}

			// State goes to DISCONNECTED before the retry is queued, so handleConnect() will run
			// openConnection() again, and callbacks still arriving for the old GATT are dropped
			// by the DISCONNECTED check in onConnectionStateChange().
			this.state = TransportState.DISCONNECTED;
			this.gatt = null;

			// connectAttempts is incremented before indexing, so the first retry waits 1000 ms,
			// the second 2000 ms and every later one 5000 ms.
			int delayIndex = this.connectAttempts >= BACKOFF_DELAYS_MS.length ?
							BACKOFF_DELAYS_MS.length - 1 : this.connectAttempts;
			delay = BACKOFF_DELAYS_MS[delayIndex];

			// Check if the backoff delay would exceed our connection try time,
			// then try to connect again.
			if(System.currentTimeMillis() + delay <
							this.connectStartTime + this.config.getConnectTimeout()) {
				SdkLog.debug(TAG, String.format(Locale.US,
								"Scheduling connection attempt #%d in %d ms",
								this.connectAttempts + 1, delay));
				long exec = System.currentTimeMillis() + delay;
				commandQueue.offer(new Command(CommandType.CMD_CONNECT, exec));
				return true;
			} else {
				SdkLog.debug(TAG, "Recovery not possible, no more attempts left.");
				return false;
			}
		}
	}

	/**
	 * Enables or disables notification via the corresponding descriptor
	 *
	 * @param characteristic The characteristic to enable/disable notification
	 * @param enabled        Enables notification if true. Disables notification otherwise
	 * @return False if enabling/disabling failed
	 */
	private boolean enableNotification(BluetoothGattCharacteristic characteristic,
	                                   boolean enabled)
	{
		try {
			// Enable or disable notification via Android API
			gatt.setCharacteristicNotification(characteristic, enabled);

			// Get the descriptor which we need to adjust in order to enable/disable notification on
			// the remote peer.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR);

			// Construct enable/disable payload
			byte[] payload = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
							BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

			// Set notification payload and write to enable/disable on peer in order to
			// synchronize properly
			descriptor.setValue(payload);
			SdkLog.debug(TAG, "Writing descriptor to Android API ...");
			// Setting writePending here makes the setConnected() call that follows in
			// setupNotifications() return early. The switch to CONNECTED happens only in
			// onDescriptorWrite(), which clears the flag once the descriptor write completes.
			writePending = true;
			return gatt.writeDescriptor(descriptor);
		} catch(Exception e) {
			SdkLog.error(TAG, e);
			return false;
		}
	}

	private void setConnected()
	{
		synchronized(stateLock) {
			// Returns while the notification descriptor write is outstanding; onDescriptorWrite()
			// clears writePending and calls this again.
			if(writePending || state == TransportState.CONNECTED) {
				return;
			}

			state = TransportState.CONNECTED;

			// Commands queued during connection setup, such as a delayed CMD_CONNECT, are dropped
			// once connected.
			if(commandQueue != null && !commandQueue.isEmpty()) {
				commandQueue.clear();
			}

			if(listener != null) {
				SdkLog.debug(TAG, "Connection layer is now connected.");
				listener.onConnected();
			}
		}
	}

	/**
	 * Writes BLE data to remote side via corresponding GATT characteristic
	 *
	 * @param data Data to write
	 */
	private void writeData(byte[] data)
	{
		SdkLog.verbose(TAG, String.format(Locale.US, "writeData(size = %d / mtu = %d)", data.length, mtu));

		if(state != TransportState.CONNECTED) {
			return;
		}

		// Callers must split data into chunks of at most getMtu() bytes. Longer data is rejected
		// with an exception, not truncated.
		if(data.length > mtu) {
			SdkLog.warn(TAG, "MTU size exceeded!");
			throw new IllegalArgumentException("Package is bigger than the MTU.");
		}

		try {
			// onCharacteristicWrite() is what releases the next send, through CMD_CONFIRM_SEND.
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

			if( !writeCharacteristic.setValue(data)) {
				SdkLog.debug(TAG, "Failed to set value of characteristic: " + data.length +
								" bytes : " + BleUtils.toHex(data, false));
			}

			if(gatt != null) {
				if(gatt.writeCharacteristic(writeCharacteristic)) {
					SdkLog.verbose(TAG, String.format(Locale.US, "writeCharacteristic() for %d bytes OK",
									data.length));
				} else {
					SdkLog.debug(TAG, "Failed writing characteristic!");
					// No onCharacteristicWrite() follows a refused write, so it ends the link like
					// a failed one.
					disconnect();
				}
			}
		} catch(Exception ex) {
			SdkLog.debug(TAG, "Error : " + ex.getMessage());
			disconnect();
		}
	}

	/**
	 * Requests a new MTU size from the remote side.
	 *
	 * @param mtu The new MTU size
	 * @return True if no immediate errors occurred.
	 */
	public boolean requestMtu(int mtu)
	{
		// No need to call setupNotifications() here, since the Android API
		// signals us the result via onMtuChanged() callback
		return requestGattMtu(this.gatt, mtu);
	}

	/** Gets the current MTU size */
	@Override
	public int getMtu()
	{
		return this.mtu;
	}

	@Override
	public void close()
	{
		synchronized(stateLock) {
			if(state == TransportState.DISCONNECTING || state == TransportState.DISCONNECTED) {
				// Already in a disconnecting stage, so ignore this call ...
				return;
			}

			connectStartTime = 0;
			connectAttempts = 0;
			SdkLog.debug(TAG, "Scheduled async disconnect.");
			commandQueue.offer(new Command(CommandType.CMD_DISCONNECT));
		}
	}

	@Override
	public void open()
	{
		synchronized(stateLock) {
			if(state != TransportState.DISCONNECTED) {
				// Only allow to open a connection if it's in disconnected state
				return;
			}

			SdkLog.debug(TAG, "Scheduled async connect.");
			// Start of the connect window: both handleConnect() and tryRecover() give up once
			// config.getConnectTimeout() has passed since this time.
			connectStartTime = System.currentTimeMillis();
			connectAttempts = 0;
			commandQueue.offer(new Command(CommandType.CMD_CONNECT));
		}
	}

	@Override
	public boolean write(byte[] data)
	{
		synchronized(stateLock) {
			// Returns true once queued. Delivery happens later on the runner thread. Data longer
			// than getMtu() is refused here, as the runner could not write it.
			if(state != TransportState.CONNECTED || data.length > mtu) {
				return false;
			}

			commandQueue.offer(new Command(data));
			return true;
		}
	}

	@Override
	public void setListener(TransportListener listener)
	{
		this.listener = listener;
	}
}
