/*
 * Builds a tabbed pager with one list page for each row of the data_counters table, followed by a
 * final calculator page. The constructor counts the rows once and stores the count in a static
 * field. getCount, getItem and getPageTitle all read that count, so the page layout stays fixed
 * until a new adapter is built. For a list page, the position is used as a LIMIT offset to fetch
 * that single row. The row's server_id picks the list fragment, and its name becomes the tab
 * title.
 */
package com.bravador.app.helpers.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravador.app.R;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.views.shelf_life_calculator_fragment;
import com.bravador.app.views.shelf_life_list_fragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final Activity activity;
    private final Database db;

    /**
     * Static, so each new adapter's count replaces the one that older adapters read.
     */
    private static int counterCount = 0;

    public SectionsPagerAdapter(Context context, Activity activity, Database db, FragmentManager fragmentManager ) {
        super(fragmentManager);
        this.context = context;
        this.activity = activity;
        this.db = db;
        ArrayList<HashMap> rows = db.sql_get("select count(*) as rowCount from data_counters");
        final helper_parser countRow = new helper_parser(rows.get(0));
        counterCount = countRow.get_int(countRow.get( "rowCount" ));
    }

    @Override
    public Fragment getItem(int position) {


        // The last position, equal to the row count, is the calculator; with 3 rows, positions 0
        // to 2 are lists and 3 is the calculator.
        if(position == counterCount) {
            return shelf_life_calculator_fragment.newInstance(context, activity, db);
        }

        // LIMIT offset,1 returns the single row at this zero-based position in the table's default
        // order.
        String query = "SELECT * FROM data_counters LIMIT " + db.sql_bin(String.valueOf(position)) +",1";
        ArrayList<HashMap> counterItems = db.sql_get(query);
        helper_parser currentCounter = new helper_parser(counterItems.get(0));

        // getItem is called to instantiate the fragment for the given page.
        return shelf_life_list_fragment.newInstance(context, activity, db, currentCounter.get("server_id"));
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if(position == counterCount) {
            return context.getResources().getString(R.string.lang_shelf_life_calculator);
        }

        if(counterCount == 0) {
            return context.getResources().getString(R.string.lang_shelf_life_list);
        }

        String query = "SELECT * FROM data_counters LIMIT " + db.sql_bin(String.valueOf(position)) +",1";
        ArrayList<HashMap> counterItems = db.sql_get(query);
        helper_parser currentCounter = new helper_parser(counterItems.get(0));

        return currentCounter.get("name");
    }

    @Override
    public int getCount() {
        // One page per counter row plus the calculator, so never fewer than one.
        return counterCount + 1;
    }
}
