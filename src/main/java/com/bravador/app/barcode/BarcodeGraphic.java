package com.bravador.app.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravador.app.barcode.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * The box drawn over one tracked barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Paint rect_paint;
    // Written by the detector thread, read by draw on the UI thread
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        rect_paint = new Paint();
        rect_paint.setColor(Color.GREEN);
        rect_paint.setStyle(Paint.Style.STROKE);
        rect_paint.setStrokeWidth(4.0f);
    }

    /**
     * Takes the latest position of the barcode and redraws.
     */
    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode current = barcode;
        if (current == null) {
            return;
        }

        // Box around the barcode, in view coordinates
        RectF rect = new RectF(current.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, rect_paint);
    }
}
