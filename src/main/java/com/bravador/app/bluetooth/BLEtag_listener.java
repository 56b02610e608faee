package com.bravador.app.bluetooth;

/**
 * Callback for found BLE tags
 */
public interface BLEtag_listener {
    /**
     * Called once for each tag handed to the listener.
     */
    void tagFound(BLEtag bletag);
}
