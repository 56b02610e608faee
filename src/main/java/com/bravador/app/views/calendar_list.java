/*
 * Shows a day's calendar list in a WebView page, and the date field holds the day that the title,
 * the page's view_date extra and every sync request share. onCreate checks activation, wires
 * pull-to-refresh, starts a calendar sync, sets today to midnight and loads the page. Picking a
 * date from the menu reloads the page and syncs that date, and pulling down resyncs whatever date
 * is current. The page is asked to run refresh() on each resume, and a local broadcast with the
 * VIEW_CALENDAR action reloads it while the activity is started, because onStart registers the
 * receiver and onStop unregisters it.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_calendar;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class calendar_list extends AppCompatActivity {
    final Context context = this;
    final Activity activity = this;
    protected final Database db = new Database(this);
    WebView webview = null;
    helper_view helper_view = new helper_view(this, db);
    /**
     * Starts as the current moment. onCreate clears its time fields and onDateSet changes only
     * day, month and year, so it stays at local midnight.
     */
    Calendar date = new GregorianCalendar();
    /**
     * Two-digit day and month and a four-digit year, separated by dots. It is used only for the
     * title.
     */
    SimpleDateFormat date_format = new SimpleDateFormat("dd.MM.yyyy");
    public PullToRefreshView pull_to_refresh_view;

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        // Runs before super.onCreate, so the locale is loaded before any layout or string resource
        // is used.
        new helper_app_properties(context).load_locale(db);
        super.onCreate(p_savedInstanceState);

        // Get extras
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Replaced by an empty bundle so that the view_date put below has a bundle to go into.
            extras = new Bundle();
        }

        // Init and check activation
        if (! helper_view.view_init()) {
            // On failure the activity ends before any view is set, which leaves webview null for
            // onDestroy.
            finish();
            return;
        }

        // Set view
        setContentView(R.layout.view_no_sidebar_refresh);
        // Must follow setContentView, because it looks up the refresh view in the layout just set.
        pull_to_refresh();
        setTitle(getString(R.string.lang_calendar));

        // Get data
        new sync_calendar(context, db, false).content_update(pull_to_refresh_view, false, "", "", "", "");

        // Get date
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // Replaces the string title set above with the date in dd.MM.yyyy form.
        setTitle(date_format.format(new Date(date.getTimeInMillis())));
        // view_date is in whole seconds, so a millisecond value of 1234567000 becomes "1234567".
        extras.putString("view_date", String.valueOf(date.getTimeInMillis() / 1000L));

        // Auth Trigger
        new auth(context, db).auth_trigger_check();

        // Get webview
        webview = findViewById(R.id.webview);
        // Runs after view_date is put into extras, so the page receives the midnight timestamp
        // together with any intent extras.
        new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-calendar-list.html", webview, extras);

        // Broadcast Receiver.
        background_update_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Created here but only registered in onStart. It reloads the whole page, unlike
                // the refresh() call made in onResume.
                webview.loadUrl("javascript:try{window.location.reload(false);}catch(e){}");
            }
        };

    }

    /**
     * This view's receiver: onStart registers and onStop unregisters it.
     */
    public BroadcastReceiver background_update_receiver;
    /**
     * A local broadcast must carry this action to reach the receiver.
     */
    public static final String RECEIVER_INTENT = "VIEW_CALENDAR";


    @Override
    protected void onDestroy() {
        // webview is still null when onCreate returned early, so it is destroyed only when it was
        // created.
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // After super.onResume, the loaded page is asked to run refresh(). The try block swallows
        // errors thrown inside the page.
        super.onResume();
        // Refresh this page
        webview.loadUrl("javascript:try{refresh();}catch(e){}");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu p_menu)  {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_calendar_list, p_menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem p_item) {

        // Handle item selection
        if (p_item.getItemId() == R.id.action_calendar) {
            // Show calendar picker
            DatePickerDialog date_picker_dialog = new DatePickerDialog(context, OnDateSetListener, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            // Monday is set as the picker's first weekday, and the dialog opens at the year, month
            // and day held in date.
            date_picker_dialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
            date_picker_dialog.show();
            return true;
        }
        // Items other than the calendar action go to the default handling.
        return super.onOptionsItemSelected(p_item);

    }

    // Reload the list and data for the picked date
    private DatePickerDialog.OnDateSetListener OnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based like Calendar.MONTH, so month goes in unchanged.
            // The time fields stay at midnight from onCreate.
            date.set(Calendar.DAY_OF_MONTH, day);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.YEAR, year);
            setTitle(date_format.format(new Date(date.getTimeInMillis())));
            Bundle bundle = new Bundle();
            bundle.putString("view_date", String.valueOf(date.getTimeInMillis() / 1000L));
            // The fresh bundle carries only view_date, so other extras from the launching intent
            // are not passed on this reload.
            new helper_webview(activity, context, db, false).webview_init("file:///android_asset/html/view-calendar-list.html", webview, bundle);
            // Unlike the first sync in onCreate, this call names a "date" filter with the picked
            // day's seconds value.
            new sync_calendar(context, db, false).content_update(pull_to_refresh_view, true, "date", String.valueOf(date.getTimeInMillis() / 1000L), "", "");
        }
    };

    // Pull to refresh
    public void pull_to_refresh() {
        pull_to_refresh_view = findViewById(R.id.pull_to_refresh);
        pull_to_refresh_view.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reads date at the moment of the pull, so after a pick the refresh syncs the
                // picked day rather than today.
                new sync_calendar(context, db, false).content_update(pull_to_refresh_view, true, "date", String.valueOf(date.getTimeInMillis() / 1000L), "", "");
            }
        });
    }


    // Register broadcast receiver.
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the receiver only reloads the page while the activity is started.
        LocalBroadcastManager.getInstance(activity).registerReceiver(background_update_receiver, new IntentFilter(RECEIVER_INTENT));
    }


    // Unregister broadcast receiver.
    protected void onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(background_update_receiver);
        super.onStop();
    }

}
