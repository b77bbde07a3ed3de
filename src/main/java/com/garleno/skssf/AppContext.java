/*
 * Gets the running Application, without a Context argument, through reflection on the framework's
 * ActivityThread.
 */
package com.garleno.skssf;

import android.content.Context;

/**
 * The application context for code that is handed no Context (NetworkChecker, AudioCacheMap).
 * It is the Application the process runs, as android.app.ActivityThread.currentApplication()
 * gives it; that method is not in the public SDK, so it is called by reflection.
 */
final class AppContext {

    private AppContext() {
    }

    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked IllegalStateException, so callers need
            // no checked handling.
            throw new IllegalStateException("No application context", e);
        }
    }
}
