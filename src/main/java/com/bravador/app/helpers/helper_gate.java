package com.bravador.app.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bravador.app.R;
import com.bravador.app.database.Database;

/**
 * Gate button: asks for confirmation, then asks the backend to open the gate (?m=gate-open).
 */
public class helper_gate {
    Context context;
    Database db;

    public void prompt_open(final Context context, final Database db) {
        this.context = context;
        this.db = db;

        new AlertDialog.Builder(context)
                .setTitle(R.string.lang_open_gate_confirm_title)
                .setMessage(R.string.lang_open_gate_confirm_text)
                .setPositiveButton(R.string.lang_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, R.string.lang_opening_gate, Toast.LENGTH_SHORT).show();
                        async_tasks.execute(new run_async());
                    }
                })
                .setNegativeButton(R.string.lang_no, null)
                .show();
    }

    public class run_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            new print_log("GATE", "open");
            return new network_request(context, db).get("?m=gate-open") != null;
        }
    }
}
