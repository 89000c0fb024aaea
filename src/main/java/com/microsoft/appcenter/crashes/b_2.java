package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.utils.ShutdownHelper;

/**
 * Default uncaught-exception handler that hands each crash to Crashes first, then to the handler
 * it replaced.
 */
class b_2 implements Thread.UncaughtExceptionHandler {

    private boolean a = false;
    private Thread.UncaughtExceptionHandler b;

    void a() {
        // Keeps the replaced handler so b() can restore it and crashes still reach it.
        b = a ? null : Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    void b() {
        Thread.setDefaultUncaughtExceptionHandler(b);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Crashes.getInstance().saveUncaughtException(thread, exception);
        // With no previous handler, the process ends with status 10.
        if (b != null)
            b.uncaughtException(thread, exception);
        else
            ShutdownHelper.shutdown(10);
    }
}
