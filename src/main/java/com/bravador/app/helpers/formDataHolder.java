package com.bravador.app.helpers;

import android.os.Bundle;

/**
 * Process-wide form data handed from the fill page to report_done. It is null until set and
 * after clearData.
 */
public class formDataHolder {
    private static Bundle data;

    public static Bundle getData() {
        return data;
    }

    public static void setData(Bundle data) {
        formDataHolder.data = data;
    }

    public static void clearData() {
        data = null;
    }
}
