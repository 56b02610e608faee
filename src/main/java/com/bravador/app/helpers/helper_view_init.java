/*
 * Serves as the base activity that screens extend to share a context, a database, a view helper,
 * and pull-to-refresh state. The fields are built when the activity object is constructed, before
 * onCreate. A repeating task logs every second while posted, and onPause removes it.
 */
package com.bravador.app.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravador.app.database.Database;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

/** Activity */
public class helper_view_init extends AppCompatActivity {
    public final Context context = this;
    public final Activity activity = this;
    protected final Database db = new Database(this);
    public WebView webview = null;
    /**
     * The helper stores the context and database in static fields, so each new activity replaces
     * them for all helper_view users.
     */
    public helper_view helper_view = new helper_view(context, db);

    /** Pull to refresh init */
    public PullToRefreshView pull_to_refresh_view;
    private final Handler pull_to_refresh_handler = new Handler();
    public int pull_to_refresh_count = 0;

    private final Runnable loader_state = new Runnable(){
        public void run() {
            new print_log("pung");

            // Reposts itself, so once started it repeats every 1000 ms until removed.
            pull_to_refresh_handler.postDelayed(loader_state, 1000);
        }
    };

    /**
     * Pause state of view
     */
    @Override
    protected void onPause() {
        super.onPause();
        pull_to_refresh_handler.removeCallbacks(loader_state);
    }
}
