package com.teldetec.sixsense.service.repository;

import android.app.Activity;

/**
 * Entry point to persisted app state and to debug drawer registration.
 */
public interface Repository {

    Storage getStorageInterface();

    /**
     * Method to register an activity(UI) for debug drawer display.
     */
    void registerActivityForDebugDrawer(Activity activity);

 }
