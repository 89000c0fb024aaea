/*
 * Holds one shared lock object for code to synchronize on.
 */
package com.teldetec.sixsense.service.utils;

public final class GlobalMutexProvider {
    public static final Object MUTEX = new Object();

    private GlobalMutexProvider() {
    }
}
