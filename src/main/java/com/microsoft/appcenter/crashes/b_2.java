package com.microsoft.appcenter.crashes;

import e1.h_2;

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
        Crashes.getInstance().U(thread, exception);
        // With no previous handler, h_2.a(10) runs instead.
        if (b != null)
            b.uncaughtException(thread, exception);
        else
            h_2.a(10);
    }
}
