/*
 * One shared monitor object; BleScanner synchronizes its device map and scanning state on it.
 */
package ble2;

public final class SyncLock
{
	public static final Object LOCK = new Object();
}
