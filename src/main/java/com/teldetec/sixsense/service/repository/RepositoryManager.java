/*
 * Creates one StorageRepositoryManager in its constructor and returns that same instance on every
 * getStorageInterface call. Registering an activity replaces the previously held debug drawer
 * helper.
 */
package com.teldetec.sixsense.service.repository;

import android.app.Activity;
import android.content.Context;

import com.teldetec.sixsense.service.utils.DebugDrawerUtils;

public class RepositoryManager implements Repository {

    static final String TAG = "RepositoryManager";


    Storage storage = null ;
    DebugDrawerUtils debugDrawerUtils;

    Context context;

    public RepositoryManager(Context context){

        this.context = context;

        storage = new StorageRepositoryManager(context);
    }

    @Override
    public Storage getStorageInterface() {
        return storage;
    }

    @Override
    public void registerActivityForDebugDrawer(Activity activity) {
        debugDrawerUtils = new DebugDrawerUtils(activity);
    }
}
