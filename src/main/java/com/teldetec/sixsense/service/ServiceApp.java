/*
 * Application subclass that, on process start, wraps the platform's default uncaught-exception
 * handler and creates the two repositories that the rest of the app reaches through static
 * getters. It then runs the application initializer and, for the release_ci build type, starts
 * crash reporting. The getters return null until onCreate has run, so callers rely on Android
 * creating the Application before any activity.
 */
package com.teldetec.sixsense.service;

import android.annotation.SuppressLint;
import android.app.Application;

import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.repository.ApiRepository;
import com.teldetec.sixsense.service.repository.ApiRepositoryImpl;
import com.teldetec.sixsense.service.repository.Repository;
import com.teldetec.sixsense.service.repository.RepositoryManager;
import com.microsoft.appcenter.crashes.Crashes;

import startup.ApplicationInitializer;

import monitoring.AppCenterStarter;

public class ServiceApp extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Repository repository;
    @SuppressLint("StaticFieldLeak")
    private static ApiRepository apiRepository;

    public static Repository getRepository() {
        return repository;
    }

    public static ApiRepository getUserspaceRepository () {
        return apiRepository;
    }

    private static final String RELEASE_CI_BUILD_TYPE = "release_ci";

    Thread.UncaughtExceptionHandler androidDefaultUEH;
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler(){
        @Override
        public void uncaughtException (Thread thread, Throwable e){
            // Delegates to the handler saved in onCreate first; the process exit runs only if that
            // call returns and the message names a dead object exception.
            androidDefaultUEH.uncaughtException(thread, e);

            if(e.getMessage() != null) {
                if (e.getMessage().contains(AppConstants.DEAD_OBJECT_EXCEPTION)) {
                    System.exit(1);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be saved before the replacement is installed; otherwise the wrapper would have
        // nothing to delegate to.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        repository = new RepositoryManager(this.getApplicationContext());
        apiRepository = new ApiRepositoryImpl(this.getApplicationContext());
        ApplicationInitializer.initialize(this);

        //AppCenter only for CI builds
        if (RELEASE_CI_BUILD_TYPE.equals(BuildConfig.BUILD_TYPE)) {
            AppCenterStarter.start(this, getString(R.string.app_center_service_app_id),
                Crashes.class);
        }
    }
}
