/*
 * Holds a static, process-wide flag that starts false and, once set to true, stays true, since
 * nothing here resets it.
 */
package com.bravador.app.helpers;

public class runtimeDataHolder {
    private static boolean APP_LOADED = false;

    public static boolean getAppLoaded() {
        return APP_LOADED;
    }

    public static void setAppLoaded(){
        APP_LOADED = true;
    }
}
