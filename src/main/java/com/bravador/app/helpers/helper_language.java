package com.bravador.app.helpers;

import android.content.Context;

import com.bravador.app.R;
import com.bravador.app.database.Database;

/**
 * The language of the app: the one the user chose in the sidebar, else the app's main language.
 */
public class helper_language {
    private final Context context;
    private final Database db;

    public helper_language(Context context_var, Database db_var) {
        context = context_var;
        db = db_var;
    }

    public String user_language() {
        String language = db.getSetting(helper_app_properties.SETTING_LANGUAGE);
        return language.isEmpty() ? context.getString(R.string.app_main_language) : language;
    }
}
