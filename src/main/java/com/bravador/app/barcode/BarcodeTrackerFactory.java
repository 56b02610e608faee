package com.bravador.app.barcode;

import com.bravador.app.barcode.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes one tracker for each barcode the detector sees: the tracker keeps the barcode's box on the
 * overlay while it is in view and reports its raw value once, when it is first seen.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    /**
     * Called on the detector's thread with the raw value of each newly seen barcode.
     */
    public interface Callback {
        void onFound(String barcode);
    }

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final Callback callback;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, Callback callback) {
        this.overlay = overlay;
        this.callback = callback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new barcode_tracker(new BarcodeGraphic(overlay));
    }

    /**
     * Follows one barcode: its graphic is added when it appears and removed when it is lost.
     */
    private class barcode_tracker extends Tracker<Barcode> {
        private final BarcodeGraphic graphic;

        barcode_tracker(BarcodeGraphic graphic) {
            this.graphic = graphic;
        }

        @Override
        public void onNewItem(int id, Barcode item) {
            overlay.add(graphic);
            graphic.updateItem(item);
            callback.onFound(item.rawValue);
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
            graphic.updateItem(item);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections) {
            overlay.remove(graphic);
        }

        @Override
        public void onDone() {
            overlay.remove(graphic);
        }
    }
}
