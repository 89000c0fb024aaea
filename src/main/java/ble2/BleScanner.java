package ble2;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import logging.SdkLog;
import logging.LogEntry;
import logging.Logger;
import logging.LogField;

import sorc.BleConfig;
import sorc.BleEvents.ConnectionState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Scans for a configured set of UUIDs carried in advertisement data and tracks each one as a
 * DiscoveredDevice. While scanning is true, a poll thread applies the timeouts once a second.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner implements BluetoothAdapter.LeScanCallback, SorcScanner
{
	private static final String TAG = BleScanner.class.getSimpleName();
	/**
	 * This monitor is shared with every other user of SyncLock.LOCK, so long work under it
	 * elsewhere stalls scan callbacks and polling.
	 */
	private final Object lock = SyncLock.LOCK;

	private List<ScanFilter> scanFilters;
	private ScanSettings settings;
	private Listener listener;
	private Map<UUID, DiscoveredDevice> devices = new HashMap<UUID, DiscoveredDevice>();
	private BluetoothAdapter adapter;

	private ScanCallback scanCallback;
	private boolean scanning = false;
	private Thread scanThread;
	private BleConfig config;
	private BluetoothLeScanner leScanner;

	public BleScanner( Listener listener, BluetoothAdapter adapter, BleConfig config )
	{
		this.listener = listener;
		this.adapter = adapter;
		this.config = config;

		// Without a listener, leScanner stays null. start then returns early if adapter is
		// null, and otherwise falls back to startLeScan through the caught exception.
		if( adapter != null && listener != null )
		{
			initScanner();
		}
		else
		{
			SdkLog.error( TAG, "Scanner failed initialization!" );
		}
	}

	private void initScanner()
	{
		leScanner = adapter.getBluetoothLeScanner();

		if( leScanner == null )
		{
			SdkLog.error( TAG, "ERROR: Failed to get BT scanner from OS!" );
			return;
		}

		// An empty filter list lets every advertisement through; matching against registered UUIDs
		// happens in handleScanRecord.
		settings = new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY ).build();
		scanFilters = new ArrayList<>();

		scanCallback = new ScanCallback()
		{
			@Override
			public void onBatchScanResults( List<ScanResult> results )
			{
				super.onBatchScanResults( results );

				for( ScanResult result : results )
				{
					SdkLog.debug( TAG, "Batch scan results : " + result.toString() );
				}
			}


			@Override
			public void onScanFailed( int errorCode )
			{
				SdkLog.debug( TAG, "Scan Failed - Error Code: " + errorCode );
			}


			@Override
			public void onScanResult( int callbackType, ScanResult result )
			{
				super.onScanResult( callbackType, result );

				BluetoothDevice device = result.getDevice();
				byte[] record = null;

				try
				{
					// A result without a scan record leaves record null, and handleScanRecord
					// drops it.
					record = result.getScanRecord().getBytes();
				}
				catch( NullPointerException e )
				{

				}

				handleScanRecord( device, record, result.getRssi() );
			}
		};
	}


	/**
	 * Extracts device UUID from OS provided scan record, then triggers update in {@link DiscoveredDevice#onDeviceFound}
	 *
	 * @param device The device that sent the scan record.
	 * @param record The scan record to process.
	 * @param rssi The RSSI value from the system.
	 */
	private void handleScanRecord( BluetoothDevice device, byte[] record, int rssi )
	{
		if( record == null ) { return; }

		// In the first layout, a length of 23 guarantees that bytes 7 to 22 exist for the 16-byte
		// UUID (7 + 16 = 23).
		byte[] uuidBytes = new byte[ 16 ];
		boolean found = false;

		// Look for Service UUID in advertising data (index may vary depending on advertising payload)
		if( record.length >= 23 && record[ 5 ] == 10 && record[ 6 ] == 7 )
		{
			System.arraycopy( record, 7, uuidBytes, 0, 16 );
			UUID id = bytesToUuid( uuidBytes );
			found = updateDevice( id, device, rssi, record );
		}

		// Look for Service UUID in scan response (index may vary depending on scan response payload)
		if( ! found && record.length >= 21 )
		{
			// Runs when the first layout did not match or its UUID is not registered. Bytes 5 to
			// 20 are tried with no type check (5 + 16 = 21), and only a registered UUID has any
			// effect.
			System.arraycopy( record, 5, uuidBytes, 0, 16 );
			updateDevice( bytesToUuid( uuidBytes ), device, rssi, record );
		}
	}


	/**
	 * Runs on the poll thread. If startScan throws, the legacy startLeScan with this callback
	 * takes over.
	 */
	private void restartScan()
	{
		try
		{
			SdkLog.info( TAG, "Restarting BLE scan..." );
			leScanner.stopScan( scanCallback );
			adapter.cancelDiscovery();

		}
		catch( Exception e )
		{
			SdkLog.error( TAG, e );
		}

		try
		{
			Thread.sleep( 250 );
		}
		catch( Exception e )
		{
			SdkLog.error( TAG, e );
		}

		try
		{
			leScanner.startScan( scanFilters, settings, scanCallback );
		}
		catch( Exception e )
		{
			SdkLog.info( TAG, "BLE scan for SDK >= 21 failed, using fallback to SDK < 21!" );
			adapter.startLeScan( this );
		}
	}


	private void notifyListener()
	{
		// Reads the field once. getDiscoveredDevices takes the lock itself, so callers may invoke
		// this outside the lock.
		final Listener current = listener;

		if( current != null )
		{
			current.onScanResults( getDiscoveredDevices() );
		}
	}


	/**
	 * @param bytes Big endian format UUID data
	 *
	 * @return The UUID that corresponds to the bytes
	 */
	private UUID bytesToUuid( byte[] bytes )
	{
		// The scan record holds the UUID in big endian order, which is ByteBuffer's default order
		ByteBuffer buffer = ByteBuffer.wrap( bytes );

		long high = buffer.getLong();
		long low = buffer.getLong();

		return new UUID( high, low );
	}


	/**
	 * Gets a device from the internal map based on UUID, then updates it based on new information!
	 *
	 * @param uuid Key for the map.
	 * @param device Device information for this UUID.
	 * @param rssi The RSSI value for this device.
	 * @param record Scan record data for this device.
	 *
	 * @return Whether the device is registered in the map.
	 */
	private boolean updateDevice( UUID uuid, BluetoothDevice device, int rssi, byte[] record )
	{
		// Returns registered even when nothing changed, so handleScanRecord skips the second
		// layout after a hit.
		boolean registered = false;
		boolean notify = false;

		synchronized( lock )
		{
			registered = devices.containsKey( uuid );

			if( registered )
			{
				DiscoveredDevice current = devices.get( uuid );
				notify = current.onDeviceFound( device, rssi, record );
			}
		}

		// The listener runs after the lock is released.
		if( notify )
		{
			notifyListener();
		}

		return registered;
	}


	@Override
	public Result getResult( UUID id )
	{
		return devices.get( id );
	}


	@Override
	public void start()
	{
		synchronized( lock )
		{
			// No-op when already scanning, when no ids are registered, or without an adapter, so
			// setDeviceIds must come first.
			if( scanning )
			{
				return;
			}

			if( devices.isEmpty() )
			{
				return;
			}

			if( adapter == null )
			{
				return;
			}


			scanning = true;

			// Reset discovery start time for devices
			for( DiscoveredDevice device : devices.values() )
			{
				device.startDiscovery();
			}

			try
			{
				SdkLog.info( TAG, "Starting BLE scan..." );
				// A null leScanner raises NullPointerException here, which also leads to the
				// legacy fallback.
				leScanner.startScan( scanFilters, settings, scanCallback );
			}
			catch( Exception e )
			{
				SdkLog.info( TAG, "BLE scan for SDK >= 21 failed, using fallback to SDK < 21!" );
				adapter.startLeScan( this );
			}

			// Start monitor thread
			scanThread = new Thread( pollRunnable );
			// The poll loop ends on its own once scanning turns false or a newer poll thread
			// replaces it.
			scanThread.start();
		}

		notifyListener();
	}


	@Override
	public void setDeviceIds( Set<UUID> ids )
	{
		// Null or empty ids clear every device and stop scanning.
		if( ids != null && ! ids.isEmpty() )
		{
			synchronized( lock )
			{
				Map<UUID, DiscoveredDevice> newDevices = new HashMap<UUID, DiscoveredDevice>();

				// Copy over original values for any devices we're still tracking
				for( UUID id : ids )
				{
					// Devices kept across calls retain their state, and dropped ids are discarded
					// without stopDiscovery. New ones start discovery at once if a scan is
					// running.
					DiscoveredDevice copy = devices.containsKey( id ) ? devices.get( id ) : new DiscoveredDevice( id );
					newDevices.put( id, copy );

					// Start tracking it if scanning
					if( scanning )
					{
						copy.startDiscovery();
					}
				}

				this.devices = newDevices;
			}
		}
		else
		{
			synchronized( lock )
			{
				devices.clear();
				// Uses the same monitor as the surrounding block, so reentering it is allowed.
				stop();
			}
		}


		// After an empty set, scanning is false, so only stop notifies.
		if( scanning )
		{
			notifyListener();
		}
	}


	@Override
	public void stop()
	{
		synchronized( lock )
		{
			if( ! scanning )
			{
				return;
			}

			// Clearing the flag is what ends the poll loop.
			scanning = false;

			for( DiscoveredDevice device : devices.values() )
			{
				// Marks each device changed and UNAVAILABLE.
				device.stopDiscovery();
			}

			if( adapter != null )
			{
				try
				{
					SdkLog.info( TAG, "Stopping BLE scan..." );
					// The legacy scan is stopped first, as start or restartScan may have fallen
					// back to it, and a null leScanner throws below.
					adapter.stopLeScan( this );
					leScanner.stopScan( scanCallback );
				}
				catch( Exception e )
				{
					// After a failed stop the adapter is dropped, so start returns
					// early from then on.
					adapter = null;
					leScanner = null;
				}
			}

			scanThread = null;
		}

		notifyListener();
	}


	public Collection<Result> getDiscoveredDevices()
	{
		synchronized( lock )
		{
			// A snapshot copied under the lock, so listeners can iterate it without holding the
			// lock. DiscoveredDevice does not override equals, so the set compares by identity.
			Collection<Result> available = new HashSet<Result>();

			for( DiscoveredDevice current : devices.values() )
			{
				available.add( current );
			}

			return available;
		}
	}


	@Override
	public void onLeScan( BluetoothDevice device, int rssi, byte[] scanRecord )
	{
		// Legacy callback path; it feeds the same handler as the API 21 callback.
		handleScanRecord( device, scanRecord, rssi );
	}


	private Runnable pollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			while( scanning && scanThread == Thread.currentThread() )
			{
				// stop starts true, so an empty device map stops scanning on the first pass.
				boolean stop = true;
				boolean notify = false;
				boolean needsUpdate = false;

				synchronized( lock )
				{
					// stop stays true only if every device has changed set, meaning it was stopped
					// or hit the fail timeout. Any sighting clears changed.
					for( DiscoveredDevice device : devices.values() )
					{
						// Update the device's discovery state from the configured timeouts
						notify |= device.updateState( config.getLostMillis(), config.getOverdueMillis(), config.getFailMillis() );

						// Only stop once every device has failed or been stopped
						stop = stop && device.isChanged();

						// Check if we need to periodically reset the scanner
						if( device.needsUpdateFlag() ) { needsUpdate = true; }
					}
				}

				// If all devices have failed or been stopped, stop scanning
				if( stop )
				{
					stop();
					return;
				}

				if( notify )
				{
					notifyListener();
				}

				// restartScan runs outside the lock, since it sleeps 250 ms.
				if( needsUpdate )
				{
					// Periodically reset the scanner
					restartScan();
				}

				// Sleep for a second before re-checking
				try
				{
					// An interrupt is only logged; the loop exits only when scanning is false.
					Thread.sleep( 1000 );
				}
				catch( InterruptedException e )
				{
					SdkLog.error( TAG, e );
				}
			}
		}
	};


	/**
	 * startDiscovery moves UNAVAILABLE to SEARCHING, and overdueMillis moves SEARCHING to
	 * SEARCHING_OVERDUE. failMillis moves either searching state to UNAVAILABLE. Any sighting
	 * makes the device AVAILABLE, and lostMillis without a sighting returns AVAILABLE to
	 * SEARCHING.
	 */
	private static class DiscoveredDevice implements Result
	{
		private UUID uuid;
		private BluetoothDevice device = null;
		private long lastSeenMillis = 0; // ... the last time it was seen by any scanner
		private long searchStartMillis = 0; // ... the time we started looking for it
		private long lastNotifyMillis = 0; // ... the last time a scanner reset was requested
		private int rssi = 0;
		private boolean changed = false;
		private boolean needsUpdate = false;
		private ConnectionState state = ConnectionState.UNAVAILABLE;
		private byte[] scanRecord = null;


		DiscoveredDevice( UUID id )
		{
			uuid = id;
		}


		@Override
		public BluetoothDevice getDevice()
		{
			return device;
		}


		@Override
		public ConnectionState getState()
		{
			return state;
		}


		@Override
		public UUID getUuid()
		{
			return uuid;
		}


		@Override
		public byte[] getData()
		{
			return scanRecord;
		}


		@Override
		public int getRssi()
		{
			return rssi;
		}


		/**
		 * Runs on the polling thread, and updates internal state between discovery statuses.
		 *
		 * @return Whether or not the measurement changed, and should notify UI
		 */
		boolean updateState( long lostMillis, long overdueMillis, long failedMillis )
		{
			long now = System.currentTimeMillis();
			// Recomputed on every call, so the flag reflects only this poll.
			needsUpdate = false;

			switch( state )
			{
				case AVAILABLE:

					// If we are keeping an eye out for devices that we've found but lost
					if( lostMillis != 0 )
					{
						// If we haven't seen it in a while...
						if( now - lastSeenMillis > lostMillis )
						{
							// A lostMillis of 0 disables this check. searchStartMillis is not
							// reset on loss, so overdue and fail timeouts keep counting from
							// startDiscovery.
							SdkLog.log( new LogEntry( SdkLog.LogEvent.discoveryLost, Logger.LogLevel.DEBUG, "Previously available SORC was lost" )
									.with( LogField.sorcID, getUuid().toString() )
									.build() );

							// ... then move back to searching state
							state = ConnectionState.SEARCHING;

							// ... notify monitors
							return true;
						}
					}

					break;

				// With overdueMillis 0, a reset is requested every 5 s; a lastNotifyMillis of
				// 10000 triggers once now reaches 15001. With overdueMillis set, resets wait until
				// the device is overdue.
				case SEARCHING:

					// Should we return flag to reset scanner
					if( overdueMillis == 0 && ( lastNotifyMillis + 5000 ) < now )
					{
						needsUpdate = true;
						lastNotifyMillis = now;
					}

					// If neither overdue nor failed timeouts are being watched
					if( overdueMillis == 0 && failedMillis == 0 )
					{
						// Zero means a timeout is off. With both off, a device searches until it
						// is found or stopped.
						return false;
					}

					// Has the failure time measurement been provided and has it expired?
					if( failedMillis > 0 && now - searchStartMillis > failedMillis )
					{
						// ... then failure it is!
						state = ConnectionState.UNAVAILABLE;
						// changed makes this device count toward stopping the poll loop.
						changed = true;

						SdkLog.log( new LogEntry( SdkLog.LogEvent.discoveryFailed, Logger.LogLevel.INFO, "Failed to find SORC before timeout" )
								.with( LogField.sorcID, getUuid().toString() )
								.build() );

						return true;
					}

					// Is there an overdue measurement AND has it expired?
					if( overdueMillis > 0 && now - searchStartMillis > overdueMillis )
					{
						// Reached only if the fail check did not fire, so a failedMillis at or
						// below overdueMillis goes straight to UNAVAILABLE.
						state = ConnectionState.SEARCHING_OVERDUE;
						needsUpdate = true;
						lastNotifyMillis = now;
						return true;
					}

					break;

				// Overdue devices request a scanner reset every 5 s, regardless of overdueMillis;
				// entering this state already requested one.
				case SEARCHING_OVERDUE:

					// Should we return flag to reset scanner
					if( ( lastNotifyMillis + 5000 ) < now )
					{
						needsUpdate = true;
						lastNotifyMillis = now;
					}

					// Has the failure time measurement been provided and has it expired?
					if( failedMillis > 0 && now - searchStartMillis > failedMillis )
					{
						// ... then failure it is!
						state = ConnectionState.UNAVAILABLE;

						SdkLog.log( new LogEntry( SdkLog.LogEvent.discoveryFailed, Logger.LogLevel.INFO, "Failed to find SORC before timeout" )
								.with( LogField.sorcID, getUuid().toString() )
								.build() );

						changed = true;

						return true;
					}

					break;

				default:
					break;
			}

			return false;
		}


		boolean isChanged()
		{
			return changed;
		}


		boolean needsUpdateFlag()
		{
			return needsUpdate;
		}


		void startDiscovery()
		{
			// Both timers restart even for an AVAILABLE device. Clearing changed keeps the poll
			// loop running.
			searchStartMillis = lastNotifyMillis = System.currentTimeMillis();
			changed = false;

			switch( state )
			{
				case AVAILABLE:
					break;
				case UNAVAILABLE:
				default:

					// Devices already searching keep their state and are not logged again.
					if( state != ConnectionState.SEARCHING && state != ConnectionState.SEARCHING_OVERDUE )
					{
						SdkLog.log( new LogEntry( SdkLog.LogEvent.discoveryStarted, Logger.LogLevel.INFO, "Discovery started" )
								.with( LogField.sorcID, getUuid().toString() )
								.build() );

						state = ConnectionState.SEARCHING;
					}

					break;
			}
		}


		void stopDiscovery()
		{
			// Clear any associated variables...
			device = null;
			lastSeenMillis = 0;
			searchStartMillis = 0;
			lastNotifyMillis = 0;
			needsUpdate = false;
			rssi = 0;
			// changed marks the device as stopped for the poll loop's stop check.
			changed = true;

			SdkLog.log( new LogEntry( SdkLog.LogEvent.discoveryStopped, Logger.LogLevel.INFO, "Discovery stopped" )
					.with( LogField.sorcID, getUuid().toString() )
					.build() );

			state = ConnectionState.UNAVAILABLE;
		}


		/**
		 * Called when it's been discovered...
		 *
		 * @param newDevice The device that was discovered
		 * @param newRssi The RSSI value of the discovery
		 * @param newScanRecord The scan record
		 *
		 * @return Whether the monitor should notify listeners
		 */
		boolean onDeviceFound( BluetoothDevice newDevice, int newRssi, byte[] newScanRecord )
		{
			// Any sighting, even after a failure or stop, makes the device AVAILABLE and clears
			// changed.
			boolean notify = false;

			// Save the last seen time
			lastSeenMillis = System.currentTimeMillis();

			// ...always update the scan record
			scanRecord = newScanRecord;

			switch( state )
			{
				case AVAILABLE:

					// Already available, nothing to change
					break;

				case UNAVAILABLE:
				case SEARCHING:
				case SEARCHING_OVERDUE:
				default:

					// Success is logged only when coming from a searching state.
					if( state == ConnectionState.SEARCHING || state == ConnectionState.SEARCHING_OVERDUE )
					{
						SdkLog.log( new LogEntry( SdkLog.LogEvent.discoverySuccessful, Logger.LogLevel.INFO, "Discovery successful" )
								.with( LogField.sorcID, uuid.toString() )
								.build() );
					}

					state = ConnectionState.AVAILABLE;
					changed = false;
					notify = true;
					break;
			}

			// Check for RSSI changes
			if( newRssi != rssi )
			{
				rssi = newRssi;
				notify = true;
			}

			// Check for device changes
			if( device == null || ! newDevice.getAddress().equalsIgnoreCase( device.getAddress() ) )
			{
				// The first sighting, or a new address compared ignoring case, replaces the stored
				// device.
				device = newDevice;
				notify = true;
			}

			return notify;
		}
	}
}
