/*
 * Hosts the shelf-life screen as a tabbed activity: it loads the locale, checks view
 * initialisation, puts the pages from SectionsPagerAdapter into a ViewPager and links them to a
 * scrollable TabLayout. When an activity started for request code 6 returns the action productAdd,
 * the product server id it carries goes to the list fragment on the current tab. That fragment
 * then adds the product through its web view.
 */
package com.bravador.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravador.app.R;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.helper_app_properties;
import com.bravador.app.helpers.helper_view;
import com.bravador.app.helpers.ui.SectionsPagerAdapter;

public class shelf_life extends AppCompatActivity {

    final Context context = this;
    final Activity activity = this;
    protected final Database db = new Database(this);
    helper_view helper_view = new helper_view(this, db);

    SectionsPagerAdapter sectionsPagerAdapter;
    ViewPager viewPager;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Runs before super.onCreate so whatever locale it sets is in place before the activity
        // and its layout are built.
        new helper_app_properties(context).load_locale(db);
        super.onCreate( savedInstanceState );

        Bundle extras = getIntent().getExtras();
        if (extras == null) { extras = new Bundle(); }

        // If view initialisation fails, the activity closes before any layout is set, so viewPager
        // and the adapter stay null.
        if( !helper_view.view_init() ){
            finish();
            return;
        }
        setContentView( R.layout.view_with_tabs );
        setTitle(getString(R.string.lang_shelf_life));


        sectionsPagerAdapter = new SectionsPagerAdapter( this, this, db, getSupportFragmentManager() );

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById( R.id.tabs );
        // Scrollable mode keeps each tab at its own width instead of squeezing all tabs into the
        // screen width.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(viewPager);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 6) {
            // A missing result intent, missing extras or a missing action count as an empty action,
            // which matches nothing below.
            Bundle bundle = data == null ? null : data.getExtras();
            String result_action = bundle == null ? "" : bundle.getString("result_action", "");

            if (result_action.equals("productAdd")) {
                String productServerId = bundle == null ? "" : bundle.getString("productServerId");

                // The tag follows the pattern FragmentPagerAdapter uses for the fragments it adds,
                // built from the pager's view id and the current tab index, so only the page now
                // on screen can receive the product.
                Fragment list_fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
                if (list_fragment != null) {
                    ((shelf_life_list_fragment)list_fragment).addNewProduct(productServerId);
                }

            }
        }

    }

}
