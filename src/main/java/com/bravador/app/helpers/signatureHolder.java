/*
 * Holds one process-wide static string; clearData sets it to empty, not null.
 */
package com.bravador.app.helpers;

public class signatureHolder {
    private static String data;

    public static String getData() {
        return data;
    }

    public static void setData(String data) {
        signatureHolder.data = data;
    }

    public static void clearData() {
        data = "";
    }
}
