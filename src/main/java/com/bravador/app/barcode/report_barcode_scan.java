package com.bravador.app.barcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.bravador.app.R;
import com.bravador.app.barcode.ui.camera.CameraSource;
import com.bravador.app.barcode.ui.camera.CameraSourcePreview;
import com.bravador.app.barcode.ui.camera.GraphicOverlay;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_permissions;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.helper_play_sound;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Barcode scanning form w/ single barcode
 */
public final class report_barcode_scan extends AppCompatActivity {
    public static final boolean AutoFocus = true;
    public static final boolean UseFlash = false;

    private static final String TAG = "Barcode-reader";
    private static final int RC_HANDLE_GMS = 9001;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    final Context context = this;
    final Activity activity = this;
  	protected final Database db = new Database(this);
  	WebView webview = null;
  	helper_view helper_view = new helper_view(context, db);
  	public String last_scanned_barcode = "";
  	public String field_id = "";
  	public String display_select = "";
    
  	//////
    private TimerTask force_sync_timer; private Timer timer; boolean timer_started = false;
    ////
    boolean flashlight = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// load locale
    	new helper_app_properties(context).load_locale(db);

        super.onCreate(savedInstanceState);

        // get from
		Bundle extras = getIntent().getExtras();
		// From here on extras is never null, and the same Bundle is also handed to the webview.
		extras = (extras == null) ? new Bundle() : extras;
		field_id = (extras != null && !TextUtils.isEmpty(extras.getString("field_id"))) ? extras.getString("field_id") : "";
		display_select = (extras != null && !TextUtils.isEmpty(extras.getString("display_select"))) ? extras.getString("display_select") : "";

      	// check if we have the data we need
      	if (!helper_view.view_init()) {
      		// Returning before setContentView means no views, camera or timer are created for this
      		// instance.
      		finish();
			return;
		}

      	// set base view
        setContentView(R.layout.view_barcode);

	    // set the webview
	    webview = findViewById(R.id.webview);
	    new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-report-barcode.html", webview, extras);
	    // Fully transparent, so views drawn beneath the webview show through.
	    webview.setBackgroundColor(Color.TRANSPARENT);

        // start the periodic sync timer (every 10 seconds)
		this.force_sync_start();

		// keep the screen on while scanning
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, onResume creates the camera source once it is.
        if (new helper_app_permissions(this).permission_check()) {
            // Without permission mCameraSource stays null. The touch handler, flash toggle and
            // startCameraSource all check for that.
            createCameraSource(AutoFocus, UseFlash);
        }

        RelativeLayout gesture_area = findViewById(R.id.gestureArea);
        
        gesture_area.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
		        float x = event.getX();
		        float y = event.getY();
		        if (mCameraSource == null) {
		        	// The touch is still consumed even though there is no camera to focus.
		        	return true;
		        }
	            // A touch first triggers a one-off focus pass with no callback, then switches to a
	            // continuous focus mode.
	            mCameraSource.autoFocus(null);
	            
	            // This one model is given continuous-video focus, and every other device gets
	            // continuous-picture.
	            if (Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("SM-G390F")) { 
	            	mCameraSource.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	            }
	            else {
	            	mCameraSource.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	            }
	            
				return true;
			}
		});
    }

	/**
	 * Handles a scanned barcode: looks it up for the current field and either
	 * returns it to the form or reports the status to the webview.
	 *
	 * @param final_barcode_value
	 */
	private void barcode_discovered(final String final_barcode_value) {
		// Only the most recent barcode is remembered, so the same code seen again is ignored until
		// a different one is scanned.
		if (!last_scanned_barcode.equals(final_barcode_value)) {
			last_scanned_barcode = final_barcode_value;

			// check the scanned barcode is valid & get corresponding id

			final HashMap<String, String> selectedItem = db.sql_get_row(
					"data_barcodes", "template_field_id=" + db.sql_bin(field_id)
							+ " and barcode=" + db.sql_bin(final_barcode_value));

			final helper_parser Item = new helper_parser(selectedItem);

			// default value

			String name = "";
			String code = "";
			String template_id = "";
			String template_field_id = "";

			String message = "ok";
			long[] pattern = {0, 200};
			int default_sound = 2;

			// if found a match
			if (!selectedItem.isEmpty()) {
				name = Item.get("name");
				code = Item.get("code");
				template_id = Item.get("template_id");
				template_field_id = Item.get("template_field_id");
			}

			// A barcode is reported as not found only when display_select is non-empty and no row
			// matched. With display_select empty, an unknown barcode still counts as ok and
			// returns empty code, name and template_id.
			if (!display_select.isEmpty() && selectedItem.isEmpty()) {
				message = "not-found";
				// The pattern alternates off and on times in milliseconds, starting with a 0 ms
				// delay: three pulses of 100, 100 and 300 ms with 100 ms gaps. The default {0,
				// 200} is a single 200 ms pulse.
				pattern = new long[] {0, 100, 100, 100, 100, 300};
			}
			else {
				// Sound 1 goes with every ok scan, and sound 2 only with not-found.
				default_sound = 1;
			}

			// play sound
			final helper_play_sound play_sound = new helper_play_sound(this);
			play_sound.play(default_sound);

			// vibrate
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			// A repeat index of -1 plays the pattern once.
			v.vibrate(pattern, -1);

			// Copied into a final local so the anonymous Runnable can capture it.
			final String final_status = message;

			// if scan is ok, return values to the form
			if (final_status.equals("ok")) {
				// prepare result values
				Intent intent = new Intent();
				intent.putExtra("result_action", "barcode");
				intent.putExtra("template_id", template_id);
				// The caller gets back its own field_id, not the matched row's template_field_id.
				intent.putExtra("template_field_id", field_id);
				intent.putExtra("barcode_barcode", final_barcode_value);
				intent.putExtra("barcode_code", code);
				intent.putExtra("barcode_name", name);
				setResult(Activity.RESULT_OK, intent);

				// finish() right after setResult delivers RESULT_OK with these extras, so the
				// webview below is only reached for not-found.
				finish();
				return;
			}

			// View.post runs the script call on the UI thread.
			webview.post(new Runnable() {

				@Override
				public void run() {

						// JSONObject.quote turns the barcode into a quoted, escaped JavaScript
						// string literal. final_status is always one of the fixed words above, so
						// wrapping it in single quotes holds.
						webview.loadUrl("javascript:barcode_discovered(" + JSONObject.quote(final_barcode_value) + ", '" + final_status + "');");

				}
			});
		}
	}

	//////////////// BEGIN : sync timer ///////////////

	//////////////////////////////////////////
	public void force_sync_start() {

		// onCreate and onResume both call this, so the flag keeps a second Timer from being
		// scheduled.
		if (this.timer_started) {
			return;
		}

		this.timer = new Timer();
		this.force_sync_timer = new force_sync_timer_task();
		// Runs at once, then every 10000 ms (10 seconds).
		this.timer.scheduleAtFixedRate(this.force_sync_timer, 0, 10000);

		this.timer_started = true;
	}
	//////////////////////////////////////////
	public void force_sync_stop() {

		// Lets onPause and onDestroy both call stop without touching a cancelled Timer twice.
		if (!this.timer_started) {
			return;
		}

		// A cancelled Timer cannot be reused, which is why start always builds a new one.
		this.timer.cancel();
		this.timer_started = false;
	}

	//////////////////////////////////////////
    private class force_sync_timer_task extends TimerTask {

        @Override
        public void run() {
        }
    }
    ////////////// END : sync timer //////////////////////////////////

	/**
	 * Handles toggle button
	 *
	 * @param view
	 */
	public void onToggleClicked(View view) {
		// Is the toggle on?
		boolean on = ((ToggleButton) view).isChecked();

		if (mCameraSource == null) {
			return;
		}
		if (on) {
			// Turn Flash on
			if (mCameraSource != null) {
				mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				// flashlight only changes when a camera source exists.
				flashlight = true;
			}
		} else {
			// Turn Flash off
			if (mCameraSource != null) {
				mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				flashlight = false;
			}
		}
	}



    /**
     * Creates the camera source.  A high preview resolution is requested so that the
     * barcode detector can detect small barcodes at long distances.
     */
	private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, new BarcodeTrackerFactory.Callback() {
			@Override
			public void onFound(String barcode) {
				Log.d(TAG, "Barcode in Multitracker = " + barcode);
				barcode_discovered(barcode);
			}
		});
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver just returns the sticky broadcast. A non-null
            // result means the low-storage condition is currently in effect.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Device is running low storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Device is running low storage");
            }
        }

		// When autoFocus or useFlash is false, null is passed for that mode.
		mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
				.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(30.0f)
				.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_AUTO : null)
				.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
				.build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The permissions may have been granted since onCreate
        if (mCameraSource == null && new helper_app_permissions(this).permission_check()) {
            createCameraSource(AutoFocus, UseFlash);
        }
	    startCameraSource();
		this.force_sync_start();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
		this.force_sync_stop();
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
		this.force_sync_stop();
    }

    /**
     * Starts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The Play services error dialog, where there is one, is shown, but the camera start is
        // still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // The source is released and cleared on failure, so later calls treat it as
                // absent.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

////////////////////////////////////////////////////////////////////////
////////////////// EVENTS //////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////
	
	/**
	 * 
	 * @param rawX
	 * @param rawY
	 * @return always true
	 */
	private boolean onTap(float rawX, float rawY) {

		Log.i("bravador", "tap");

    	return true;
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onTap always returns true, so the superclass handler is never reached.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

//////////////////////////////////////////////////////////////////////////////
//////////////// WEBVIEW BINDING /////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 * @param view
	 */
	public void onClick(View view) {
	
		Log.i("bravador", "click");
	}
	
	public void onStart() {
	
		super.onStart();
	}

	public void onStop() {

   		super.onStop();
	}
	
	public void onBackPressed() {

		// No result is set on this path, so the caller receives RESULT_CANCELED.
		this.finish();
	}
}
