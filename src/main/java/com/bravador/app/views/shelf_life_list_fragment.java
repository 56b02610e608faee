/*
 * Shows one shelf-life counter's product list in a web view fragment and adds products to it.
 * onCreateView inflates the layout, hooks pull-to-refresh to counter, product and food syncs,
 * checks the auth token and loads the bundled list page with the counter id. The hosting activity
 * calls addNewProduct with a product server id. It checks in data_products whether that product
 * needs a producer expiration time, asks for a date if so, and then calls the page's
 * addProductToCounter function with the id escaped as a JavaScript string.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.bravador.app.R;
import com.bravador.app.auth.auth;
import com.bravador.app.background_helpers.sync_counters;
import com.bravador.app.background_helpers.sync_food;
import com.bravador.app.background_helpers.sync_products;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.helpers.pull_to_refresh.PullToRefreshView;

import java.util.Calendar;
import java.util.Locale;

public class shelf_life_list_fragment extends Fragment {
    private final Context context;
    private final Activity activity;
    private final Database db;
    /**
     * The counter whose products the page lists; it is only ever passed on, never read here.
     */
    private final String counterId;

    // Referene this view in pull to refresh
    public PullToRefreshView pull_to_refresh_view;

    WebView webview = null;
    View view = null;

    public shelf_life_list_fragment( Context context, Activity activity, Database db, String counterId ) {
        this.context = context;
        this.activity = activity;
        this.db = db;
        this.counterId = counterId;
    }

    public static shelf_life_list_fragment newInstance( Context context, Activity activity, Database db, String counterId ) {
        return new shelf_life_list_fragment( context, activity, db, counterId );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        // Inflate the view
        view = inflater.inflate(R.layout.view_no_sidebar_refresh, container, false );

        // Init pull to refresh
        pull_to_refresh();

        Bundle bundle = new Bundle();
        // The page gets the counter id only through this bundle, under the key counterId, passed
        // to webview_init.
        bundle.putString("counterId", counterId );

        // Ensure authenitcation token is valid
        auth auth = new auth( context, db );
        auth.auth_trigger_check();

        // Trigger webview init processes
        webview = view.findViewById( R.id.webview );
        helper_webview helper_webview = new helper_webview(activity, context, db, false );

        // Init webview
        helper_webview.webview_init( "file:///android_asset/html/view-shelf-life-list.html", webview, bundle );

        return view;
    }

    public void pull_to_refresh() {
        pull_to_refresh_view = view.findViewById( R.id.pull_to_refresh );
        pull_to_refresh_view.setOnRefreshListener(
            new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each refresh runs all three syncs, each with its own new helper and the same
                    // pull_to_refresh_view.
                    new sync_counters(context, db, false).content_update(pull_to_refresh_view, true);
                    new sync_products(context, db, false).content_update(pull_to_refresh_view, true);
                    new sync_food(context, db, false).content_update(pull_to_refresh_view, true);
                }
            }
        );
    }

    public void addNewProduct ( final String productServerId ) {
        // An empty id means nothing was selected, so the page is not called at all.
        if (productServerId.isEmpty()) { return; }

        // Escaped once here so both the dated and the undated page calls embed the same literal.
        final String productServerIdJs = js_string_content(productServerId);
        // Looks up require_producer_expiration_time for the row whose server_id matches the id,
        // wrapped by db.sql_bin; only the exact text 1 leads to the date prompt, and any other
        // result adds the product at once.
        String productRequireExpiration = db.sql_excists("data_products", "require_producer_expiration_time", "server_id=" + db.sql_bin(productServerId));
        if (productRequireExpiration.equals("1")) {
            Calendar now = Calendar.getInstance();

            // The picker opens on today's date, and the page is only called from onDateSet, so
            // cancelling the dialog adds nothing.
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    Calendar calendar = Calendar.getInstance();
                    // The picker's month is zero-based like Calendar's, and 23:59:59 makes the
                    // expiry the last second of the chosen day in the device time zone; the
                    // milliseconds left over from getInstance() are dropped by the division by
                    // 1000.
                    calendar.set(year, month, day, 23, 59, 59);

                    // The two empty strings fill the middle arguments so the expiry, in seconds
                    // since the epoch, lands in the fourth place.
                    webview.loadUrl("javascript:try{addProductToCounter('" + productServerIdJs + "', '', '', " + Math.floor(calendar.getTimeInMillis() / 1000) + ");}catch(e){}");
                }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setMessage(getString(R.string.lang_shelf_life_mark_expiration));
            datePickerDialog.show();

        }else{
            webview.loadUrl("javascript:try{addProductToCounter('" + productServerIdJs + "');}catch(e){}");
        }
    }

    // Encode the text as the content of a JavaScript string literal
    private static String js_string_content( String value ) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


}
