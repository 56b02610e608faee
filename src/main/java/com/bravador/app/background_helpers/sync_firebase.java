/*
 * Sends this device's Firebase Cloud Messaging registration token to the server and saves it as
 * the firebase_token setting. Both sync_firebase_init overloads upload only a non-empty token that
 * differs from the stored setting: one fetches the token from FirebaseMessaging, the other takes
 * it from the caller. sync_firebase_force fetches the token and uploads it whenever it is
 * non-empty. The upload runs in sync_firebase_async on a background thread and saves the token
 * only after a non-empty server result, so after a failed upload the next init call tries again.
 */
package com.bravador.app.background_helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bravador.app.database.Database;
import com.bravador.app.helpers.async_tasks;
import com.bravador.app.helpers.helper_parser;
import com.bravador.app.helpers.network_request;
import com.bravador.app.helpers.print_log;

import java.util.Map;

public class sync_firebase {
    /**
     * Static, so each constructor call replaces the context and database that every task reads.
     */
    protected static volatile Context context;
    protected static volatile Database db;

    boolean enable_long_load = false;

    public sync_firebase(Context local_context, Database local_db, boolean enable_long_load) {
        context = local_context;
        db = local_db;
        this.enable_long_load = enable_long_load;
    }

    public void sync_firebase_init() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token fetch is only logged; nothing is sent or stored.
                        if (!task.isSuccessful()) {
                            new print_log("FIREBASE FCM registration token failed", ":" + task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        if (token.isEmpty()) return;
                        // Skips the upload when the token equals the one the server last accepted.
                        if (!token.equals(db.getSetting("firebase_token"))) {
                            async_tasks.execute(new sync_firebase_async(), token);
                        }
                    }
                });
    }

    public void sync_firebase_init(String token) {
        // Same checks as the fetched path, for a token the caller already holds.
        if (token.isEmpty()) return;
        if (!token.equals(db.getSetting("firebase_token"))) {
            async_tasks.execute(new sync_firebase_async(), token);
        }
    }

    public void sync_firebase_force() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            new print_log("FIREBASE FCM registration token failed", ":" + task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // Unlike init, the stored setting is not compared, so an unchanged token
                        // is sent again.
                        if (!token.isEmpty()) {
                            async_tasks.execute(new sync_firebase_async(), token);
                        }
                    }
                });
    }

    private class sync_firebase_async extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            new print_log("SYNC", "sync_firebase");
            String token = strings[0];

            Map<String, Object> json_array;
            network_request api = new network_request(sync_firebase.context, sync_firebase.db);
            json_array = api.get("?m=data-settings&setting=firebase_token&value=" + token);
            // With no reply, false is returned and the stored token stays, leaving the next init
            // call free to retry.
            if (json_array == null) return false;
            helper_parser parser = new helper_parser(json_array);

            // Any non-empty result counts as accepted, not only 1, and from then on init calls
            // with this token send nothing.
            if (!parser.get("result").isEmpty()) {
                sync_firebase.db.addSetting("firebase_token", token);
            }
            return true;
        }
    }
}
