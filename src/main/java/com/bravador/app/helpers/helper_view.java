package com.bravador.app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.WebView;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background.sync_receiver;
import com.bravador.app.barcode.report_barcode_scan;
import com.bravador.app.database.Database;
import com.bravador.app.views.calendar_list;
import com.bravador.app.views.calendar_roundtour;
import com.bravador.app.views.calendar_task;
import com.bravador.app.views.dashboard;
import com.bravador.app.views.log_details;
import com.bravador.app.views.log_list;
import com.bravador.app.views.login;
import com.bravador.app.views.register_sensor;
import com.bravador.app.views.register_sensor_done;
import com.bravador.app.views.register_tag;
import com.bravador.app.views.register_tag_done;
import com.bravador.app.views.report_barcode_select;
import com.bravador.app.views.report_description;
import com.bravador.app.views.report_done;
import com.bravador.app.views.report_fill;
import com.bravador.app.views.report_list;
import com.bravador.app.views.report_signature;
import com.bravador.app.views.report_temperature_select;
import com.bravador.app.views.sensor_list;
import com.bravador.app.views.shelf_life;
import com.bravador.app.views.shelf_life_product_select;

/** View Helper */
public class helper_view {
    /**
     * These fields are static; each new helper_view replaces the context and database for every
     * instance.
     */
    protected volatile static Context context;
    protected volatile static Database db;

    /** Constructor */
    public helper_view(Context context_var, Database db_var) {
        context = context_var;
        db = db_var;
    }

    /**
     * Initialize view in auth/permission levels
     * @return boolean - view ready
     */
    public boolean view_init() {
        // request permission
        new helper_app_permissions(context).permission_request();

        // check if user is logged in
        if (!new auth(context, db).auth_trigger_check()) return false;

        // trigger sync alarm
        sync_receiver.checkSync(context);

        // passed
        return true;
    }

    /**
     * Check which view is called by the string class name
     * @param classname Classname of the view
     * @return Intent - Class to be called
     */
    public Intent view_class(String classname) {
        // Unknown names give a null Intent, so callers must check for null before starting it.
        Class view_class = view_get_class(classname);
        if (view_class != null) return new Intent(context, view_class);
        return null;
    }

    /**
     * Check which view is called by the string class name
     * @param classname Classname of the view
     * @return Class - Class to be called
     */
    public Class view_get_class(String classname) {
        // views
        if (classname.equals("calendar_list"))                  return calendar_list.class;
        else if (classname.equals("calendar_roundtour"))        return calendar_roundtour.class;
        else if (classname.equals("calendar_task"))             return calendar_task.class;
        else if (classname.equals("dashboard"))                 return dashboard.class;
        else if (classname.equals("log_details"))               return log_details.class;
        else if (classname.equals("log_list"))                  return log_list.class;
        else if (classname.equals("login"))                     return login.class;
        else if (classname.equals("report_fill"))               return report_fill.class;
        else if (classname.equals("report_list"))               return report_list.class;
        // report_fill
        else if (classname.equals("report_done"))               return report_done.class;
        else if (classname.equals("report_description"))        return report_description.class;
        else if (classname.equals("report_signature"))          return report_signature.class;
        else if (classname.equals("report_barcode_scan"))       return report_barcode_scan.class;
        else if (classname.equals("report_barcode_select"))     return report_barcode_select.class;
        else if (classname.equals("report_temperature_select")) return report_temperature_select.class;
        else if (classname.equals("sensor_list"))               return sensor_list.class;
        else if (classname.equals("shelf_life"))                return shelf_life.class;
        else if (classname.equals("shelf_life_product_select")) return shelf_life_product_select.class;
        // register
        else if (classname.equals("register_tag"))              return register_tag.class;
        else if (classname.equals("register_tag_done"))         return register_tag_done.class;
        else if (classname.equals("register_sensor"))           return register_sensor.class;
        else if (classname.equals("register_sensor_done"))      return register_sensor_done.class;

        // default
        return null;
    }

    /**
     * Check which code to return to by the class
     * @param classname Classname of the view
     * @return int - return code to the called view
     */
    public int view_class_return_code(String classname) {
        // A null name throws a NullPointerException, because switching on a String calls hashCode.
        switch(classname) {
            case "file_image": return 1;
            case "file_video": return 2;
            case "file_select": return 3;
            // The scanner and the barcode selection share code 4, so a result handler cannot tell
            // them apart by the request code alone.
            case "LiveBarcodeScanningActivity":
            case "report_barcode_scan":
            case "report_barcode_select": return 4;
            case "report_signature": return 5;
            case "report_temperature_select": return 7;
            // Names without their own code return 0.
            default: return 0;
        }
    }

    /**
     * The default delay is 15000 ms, which is 15 seconds.
     */
    public void menuitem_toggle_delay(MenuItem item, String item_activate) { menuitem_toggle_delay(item, item_activate, 15000); }
    /**
     * Enable or disable MenuItem (includes automatic timeout)
     * @param item MenuItem
     * @param item_activate If item should be activated or not
     * @param delay_value Milliseconds to disable item
     */
    public void menuitem_toggle_delay(MenuItem item, String item_activate, int delay_value) {
        /** toggle item after the delay */
        final Handler handler = new Handler();
        // The change happens only after the delay, never at once. The no-argument Handler binds to
        // the calling thread's Looper, so this must be called from a thread that has one, such as
        // the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any value other than "show" disables the item.
                if (item_activate.equals("show")) {
                    // enable item
                    item.setEnabled(true);
                    // Alpha 255 is fully opaque and 130 is about half (130/255 ≈ 51%). The item
                    // must have an icon, or getIcon returns null and this throws.
                    item.getIcon().setAlpha(255);
                } else {
                    // disable item
                    item.setEnabled(false);
                    item.getIcon().setAlpha(130);
                }
            }
        }, delay_value);
    }

    /**
     * Display error page to webview
     */
    public void display_error() {
        // check if webview right
        WebView webview = ((Activity) context).findViewById(R.id.webview);
        // The context must be an Activity or the cast above throws; a layout without a webview is
        // silently skipped.
        if (webview == null) return;

        // send to err
        new helper_webview((Activity) context, context, db, false).webview_init("file:///android_asset/html/view-404.html", webview);
    }
}
