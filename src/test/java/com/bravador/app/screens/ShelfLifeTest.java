/*
 * Covers the shelf life screen. open_shelf_life logs in, runs the counter, product and food syncs,
 * and waits for their rows before building shelf_life, whose ViewPager holds one WebView fragment
 * per counter. Tests reach those pages by fragment tag and drive the list page the way its script
 * does. choose_product opens the product selector for a result and hands its answer back.
 * add_as_page repeats addProductToCounter's bridge calls, storing food as pending and uploading
 * it. The remove test likewise repeats the page's update SQL, then checks the removal time the
 * stub received.
 */
package com.bravador.app.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.bravador.app.R;
import com.bravador.app.background_helpers.sync_counters;
import com.bravador.app.background_helpers.sync_food;
import com.bravador.app.background_helpers.sync_products;
import com.bravador.app.helpers.helper_webview;
import com.bravador.app.views.shelf_life;
import com.bravador.app.views.shelf_life_product_select;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shelf life: a tab per counter plus the calculator; a product chosen on
 * view-shelf-life-product-select.html is added on the counter's view-shelf-life-list.html, stored
 * and sent to the stand-in; removing food sends its removal time.
 */
public class ShelfLifeTest extends ScreenTestBase {

    // Counters 901 "Hot counter" (food 9501) and 902 "Salad bar"
    @Test
    public void shelf_life_shows_a_tab_per_counter() throws Exception {
        shelf_life shelf = open_shelf_life();
        TabLayout tabs = shelf.findViewById(R.id.tabs);
        // Two synced counters give two tabs, and the calculator tab comes last.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Hot counter", tabs.getTabAt(0).getText().toString());
        assertEquals("Salad bar", tabs.getTabAt(1).getText().toString());
        assertEquals(shelf.getString(R.string.lang_shelf_life_calculator), tabs.getTabAt(2).getText().toString());

        // Position 0 is the hot counter's WebView, and its extras carry that counter's server id.
        helper_webview.JavascriptConnections page = page(counter_page(shelf, 0));
        assertEquals("901", page.js_extra_get("counterId"));
        assert_page_file(shadowOf(counter_page(shelf, 0)).getLastLoadedUrl(), "\"counter_id=? and cast(time_remove as integer)=0\", \"order by cast(time_expiration as integer), id\", [counter_id]");
        // Only food not yet removed is shown, earliest expiry first; on counter 901 that is one
        // item of product 801.
        assertEquals(List.of("801"), column(page.js_data_get("data_food_on_counter",
                "counter_id=? and cast(time_remove as integer)=0", "order by cast(time_expiration as integer), id", "[901]"), "product_id"));

        // a pull to refresh returns at once, also while the backend has not answered yet
        long start = System.currentTimeMillis();
        // This holds the backend's monitor while calling content_update, so the call must return
        // within 1000 ms whatever the backend does with that lock. Once the lock is released,
        // await expects the counter list to be fetched a second time.
        synchronized (backend) {
            new sync_counters(app, db(), false).content_update(null, true);
            assertTrue(System.currentTimeMillis() - start < 1000);
        }
        assertTrue(backend.await("data-counter-list", 2, 10000));
    }

    // Roast chicken (801) needs no date: it expires after its longer process time, 240 minutes
    @Test
    public void adding_a_product_stores_and_sends_it() throws Exception {
        shelf_life shelf = open_shelf_life();
        WebView list = counter_page(shelf, 0);
        choose_product(shelf, list, "801");
        assertEquals("javascript:try{addProductToCounter('801');}catch(e){}", shadowOf(list).getLastLoadedUrl());
        // The expected expiry is now plus 240 × 60 = 14400 seconds.
        add_as_page(page(list), "801", System.currentTimeMillis() / 1000 + 240 * 60);
    }

    // Potato salad (802) needs the producer's date: asked for, it is the product's expiry
    @Test
    public void a_product_that_needs_a_date_asks_for_it() throws Exception {
        shelf_life shelf = open_shelf_life();
        ((ViewPager) shelf.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        WebView list = counter_page(shelf, 1);
        choose_product(shelf, list, "802");

        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so Calendar.MAY stands for the fifth month.
        picker.updateDate(2030, Calendar.MAY, 17);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        Calendar day_end = Calendar.getInstance();
        // A producer's date expires at the last second of that local day, 23:59:59.
        day_end.set(2030, Calendar.MAY, 17, 23, 59, 59);
        String url = shadowOf(list).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:try{addProductToCounter('802', '', '', "));
        // The regex keeps the fourth argument. It is parsed as a double because the pattern admits
        // a decimal point or an E exponent, then truncated to whole seconds.
        long expires = (long) Double.parseDouble(url.replaceAll(".*, '', '', ([0-9.E]+)\\);.*", "$1"));
        // Dividing by 1000 turns the millisecond time into the seconds the page passes.
        assertEquals(day_end.getTimeInMillis() / 1000, expires);
        add_as_page(page(list), "802", expires);
    }

    // Food 9501 on the hot counter: the list page's remove action marks it removed and pending
    // through the bridge's SQL, and the upload stores its removal time at the stand-in
    @Test
    public void removing_food_sends_its_removal_time() throws Exception {
        helper_webview.JavascriptConnections page = page(counter_page(open_shelf_life(), 0));
        assert_page_file("html/view-shelf-life-list.html", "js_sql_query(\"UPDATE data_food_on_counter SET time_remove=?, sync_pending=1 WHERE id=?\", JSON.stringify([Math.floor(Date.now() / 1000), id]))", "js_init_sync()");
        String where = "counter_id=? and cast(time_remove as integer)=0";
        // The first unremoved food on counter 901 is food 9501.
        String id = column(page.js_data_get("data_food_on_counter", where, "", "[901]"), "id").get(0);
        long now = System.currentTimeMillis() / 1000;
        // now is bound as time_remove and the row is flagged pending, just as the page's own
        // statement does.
        page.js_sql_query("UPDATE data_food_on_counter SET time_remove=?, sync_pending=1 WHERE id=?", "[" + now + "," + id + "]");
        page.js_init_sync();
        // The upload clears sync_pending once the stub has taken the row.
        wait_for("food upload", () -> db().sql_excists("data_food_on_counter", "sync_pending", "id=" + id).equals("0"));

        Map<String, Object> food = backend.list("food").get(0);
        assertEquals("9501", food.get("id"));
        assertEquals(String.valueOf(now), food.get("time_remove"));
        // With time_remove set, the item leaves the counter's list, which is now an empty JSON
        // array.
        assertEquals("[]", page.js_data_get("data_food_on_counter", where, "", "[901]"));
    }

    private shelf_life open_shelf_life() throws Exception {
        assertTrue(login());
        // All three syncs start before the single wait, which needs two counters, two products and
        // two food rows.
        new sync_counters(app, db(), false).init_force();
        new sync_products(app, db(), false).init_force();
        new sync_food(app, db(), false).init_force();
        wait_for("shelf life sync", () -> db().sql_excists("data_counters", "count(*)", "id>0").equals("2")
                && db().sql_excists("data_products", "count(*)", "id>0").equals("2")
                && db().sql_excists("data_food_on_counter", "count(*)", "id>0").equals("2"));
        shelf_life shelf = Robolectric.buildActivity(shelf_life.class).setup().get();
        // Idling lets the pager attach its fragments and load their pages before tests look them
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return shelf;
    }

    /**
     * The tag follows the android:switcher:<pager id>:<position> form. requireView throws if that
     * page's view has not been created yet.
     */
    private static WebView counter_page(shelf_life shelf, int position) {
        return shelf.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position)
                .requireView().findViewById(R.id.webview);
    }

    // The list page's add button, then the product page's choice returned to shelf_life
    private void choose_product(shelf_life shelf, WebView list, String product) throws Exception {
        helper_webview.JavascriptConnections page = page(list);
        assert_page_file("html/view-shelf-life-list.html", "function addProductToCounter(product_server_id, nth_column, nth_row, time_expiration)",
                "app_open(\"shelf_life_product_select\", {order_result: \"1\", counterId: counter_id})");
        // The trigger passes order_result "1" and the counterId the list page holds, as its add
        // button does.
        page.trigger_activity("shelf_life_product_select", json("order_result", "1", "counterId", page.js_extra_get("counterId")));
        ShadowActivity.IntentForResult request = shadowOf(shelf).getNextStartedActivityForResult();
        // The for-result start uses request code 6.
        assertEquals(6, request.requestCode);
        // a result without an action changes nothing
        shadowOf(shelf).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("productServerId", product));

        // The selector is built from the same intent shelf_life sent, so it sees counterId.
        shelf_life_product_select select = Robolectric.buildActivity(shelf_life_product_select.class, request.intent).setup().get();
        assertEquals("file:///android_asset/html/view-shelf-life-product-select.html", loaded(select));
        assert_page_file(loaded(select), "app_open(\"return\", {result_action: \"productAdd\", productServerId: String(server_id)})");
        helper_webview.JavascriptConnections select_page = page(select);
        // the page offers the products the counter lists
        String counter = column(select_page.js_data_get("data_counters", "server_id=?", "", "[" + select_page.js_extra_get("counterId") + "]"), "products").get(0);
        assertTrue(counter.contains("\"" + product + "\""));
        // Returning with result_action productAdd finishes the selector with that result.
        select_page.trigger_activity("return", json("result_action", "productAdd", "productServerId", product));
        assertTrue(select.isFinishing());
        // Passing the selector's code and intent to shelf_life makes it call addProductToCounter
        // on the list page, which the callers check.
        shadowOf(shelf).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    // What the list page's addProductToCounter does: store the food pending, then send it
    private void add_as_page(helper_webview.JavascriptConnections page, String product, long expires) throws Exception {
        assert_page_file("html/view-shelf-life-list.html",
                "js_food_add(uuid(), counter_id, String(product_server_id), String(nth_column || \"\"), String(nth_row || \"\"), \"\", expires, 0)", "js_init_sync()");
        String counter = page.js_extra_get("counterId");
        // js_food_add returns the new local row id, and the expiry is passed as int seconds.
        long id = page.js_food_add(UUID.randomUUID().toString(), counter, product, "", "", "", (int) expires, 0);
        // The new row starts pending, so the next sync uploads it.
        assertEquals("1", db().sql_excists("data_food_on_counter", "sync_pending", "id=" + id));
        page.js_init_sync();
        wait_for("food upload", () -> db().sql_excists("data_food_on_counter", "sync_pending", "id=" + id).equals("0"));

        List<Map<String, Object>> food = backend.list("food");
        Map<String, Object> sent = food.get(food.size() - 1);
        // After upload, the row's server_id is the id the stub gave the food.
        assertEquals(sent.get("id"), db().sql_excists("data_food_on_counter", "server_id", "id=" + id));
        assertEquals(counter, sent.get("counter_id"));
        assertEquals(product, sent.get("product_id"));
        // The stub's time_expiration may differ from the value passed in by up to 5 seconds.
        assertTrue(Math.abs(expires - Long.parseLong((String) sent.get("time_expiration"))) <= 5);
    }
}
