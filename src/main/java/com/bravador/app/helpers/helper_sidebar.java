/*
 * Builds the navigation drawer for a host activity and routes drawer and toolbar selections. The
 * caller calls onCreate once its layout is in place: it wires the open button and the host's
 * listener, fills the header from the database, hides entries for guests, and checks the current
 * language. The host then forwards clicks to onNavigationItemSelected, which opens a list screen,
 * saves a new locale and restarts, logs out, or closes. The same activity, context and database
 * are shared by every method.
 */
package com.bravador.app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.database.Database;
import com.bravador.app.views.calendar_list;
import com.bravador.app.views.log_list;
import com.bravador.app.views.report_list;
import com.bravador.app.views.sensor_list;
import com.bravador.app.views.shelf_life;

/** Sidebar */
public class helper_sidebar {
    /** The activity, context and database of the screen that built this sidebar. */
    protected volatile Context context;
    /**
     * Kept alongside the context so header text and menu state can be read from stored settings.
     */
    protected volatile Database db;
    protected volatile Activity activity;
    /**
     * Set only in onCreate, so onOptionsItemSelected depends on onCreate having run first.
     */
    private DrawerLayout drawerLayout;

    /** CONSTRUCTOR */
    public helper_sidebar(Activity activity_var, Context context_var, Database db_var) {
        context = context_var;
        db = db_var;
        activity = activity_var;
    }

    /** ON CREATE */
    public void onCreate(NavigationView.OnNavigationItemSelectedListener nav, boolean is_guest) {
        // The layout must contain these ids, or the lookups return null and the listener setup
        // fails.
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        ImageButton sidebar_button = activity.findViewById(R.id.sidebar_button);
        sidebar_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // init sidebar
        NavigationView navigationView = activity.findViewById(R.id.sidebar);
        // The host activity supplies the listener, so clicks reach the host first and the host
        // decides whether to delegate to onNavigationItemSelected below.
        navigationView.setNavigationItemSelectedListener(nav);

        // update info
        View header = navigationView.getHeaderView(0);
        TextView name = header.findViewById(R.id.sidebar_user_name);
        // The full name is read from the profile of whatever user id is stored in settings.
        name.setText(db.profile_info_get(db.getSetting("user_id"), "user_fullname"));
        TextView email = header.findViewById(R.id.sidebar_user_email);
        // The second header line shows the app version from the manifest, not an email address.
        email.setText(context.getString(R.string.lang_software_version)+": "+new helper_app_properties(context).get_manifest_value("version"));

        // disable items
        Menu menu = navigationView.getMenu();
        // Guests lose the whole action group and the logout entry; the language items are outside
        // that group, so they stay usable.
        if (is_guest) {
            // hide
            menu.setGroupVisible(R.id.nav_group_actions, false);
            menu.findItem(R.id.nav_logout).setVisible(false);
        } else {
            // show
            AppCompatImageView user_icon = header.findViewById(R.id.sidebar_user_icon);
            user_icon.setImageResource(R.drawable.ic_account);
            // Only signed-in users get the account icon and the dashboard entry marked as current.
            menu.findItem(R.id.nav_dashboard).setChecked(true);
            // The shelf-life entry stays visible only when the stored industry_id setting is
            // exactly "3"; any other value hides it.
            if (!db.getSetting("industry_id").equals("3")) {
                menu.findItem(R.id.nav_shelf_life).setVisible(false);
            }
        }

        // mark current language
        MenuItem lang_item;
        // Any language code outside the listed ones falls through to English, so exactly one
        // language item is checked.
        switch (new helper_language(context, db).user_language()) {
            case "de": lang_item = menu.findItem(R.id.nav_lang_de); break;
            case "es": lang_item = menu.findItem(R.id.nav_lang_es); break;
            case "et": lang_item = menu.findItem(R.id.nav_lang_et); break;
            case "lt": lang_item = menu.findItem(R.id.nav_lang_lt); break;
            case "lv": lang_item = menu.findItem(R.id.nav_lang_lv); break;
            case "pl": lang_item = menu.findItem(R.id.nav_lang_pl); break;
            case "ru": lang_item = menu.findItem(R.id.nav_lang_ru); break;
            case "en": default: lang_item = menu.findItem(R.id.nav_lang_en); break;
        }
        // Guards against a menu that lacks the matching item.
        if (lang_item != null) lang_item.setChecked(true);
    }

    /**
     * On options item selected
     * @param item MenuItem
     * @return boolean
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button is handled, by opening the drawer; any other id returns
        // false so the activity keeps handling it.
        switch (item.getItemId()) {
            case android.R.id.home:
                // open drawer
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return false;
    }

    /**
     * On navigation item selected
     * @param item MenuItem
     * @return boolean
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // English is the fallback if none of the language branches below match.
        String temp_lang = "en";
        // Each list entry starts a new screen on top of the current one; the current activity is
        // not finished.
        if (id == R.id.nav_report_list)         activity.startActivity(new Intent(context, report_list.class));
        else if (id == R.id.nav_shelf_life)     activity.startActivity(new Intent(context, shelf_life.class));
        else if (id == R.id.nav_sensor_list)    activity.startActivity(new Intent(context, sensor_list.class));
        else if (id == R.id.nav_calendar)       activity.startActivity(new Intent(context, calendar_list.class));
        else if (id == R.id.nav_log_list)       activity.startActivity(new Intent(context, log_list.class));
        else if (id == R.id.nav_lang_de || id == R.id.nav_lang_en || id == R.id.nav_lang_es || id == R.id.nav_lang_et || id == R.id.nav_lang_lt || id == R.id.nav_lang_lv || id == R.id.nav_lang_pl || id == R.id.nav_lang_ru) {
            // Maps the chosen menu item to the code passed to save_locale, which stores it through
            // the database.
            if      (id == R.id.nav_lang_de) temp_lang = "de";
            else if (id == R.id.nav_lang_en) temp_lang = "en";
            else if (id == R.id.nav_lang_es) temp_lang = "es";
            else if (id == R.id.nav_lang_et) temp_lang = "et";
            else if (id == R.id.nav_lang_lt) temp_lang = "lt";
            else if (id == R.id.nav_lang_lv) temp_lang = "lv";
            else if (id == R.id.nav_lang_pl) temp_lang = "pl";
            else if (id == R.id.nav_lang_ru) temp_lang = "ru";

            // change language
            new helper_app_properties(context).save_locale(db, temp_lang);

            // reload app
            activity.finish();
            // Finishing and then relaunching with the same intent rebuilds this screen after the
            // locale has been saved.
            activity.startActivity(activity.getIntent());
        } else if (id == R.id.nav_logout) {
            // Logout hands control to the auth helper, which is expected to show the login view.
            new auth(context, db).auth_trigger_login_view();
        } else if (id == R.id.nav_close) activity.finish();

        // close drawer
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Looks up the drawer again instead of using the field, so closing works even if onCreate
        // has not run.
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning false tells NavigationView not to show the tapped item as selected, so the
        // checked language or dashboard marks stay.
        return false;
    }
}
